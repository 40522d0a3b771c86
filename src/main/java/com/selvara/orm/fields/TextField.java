package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * Text column. Its type name "Text" is the key SQLiteEntity maps to TEXT.
 */
public class TextField extends Field {
	public static final String TEXTFIELD_TYPE = "Text";

	public TextField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final boolean hasDBIndex, final boolean isUnique) {
		// The form field is required unless the column may be null or blank.
		super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.CharField(!(nullable || canBeBlank), null));
	}

	public TextField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final boolean hasDBIndex) {
		super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.CharField(!(nullable || canBeBlank), null));
	}

	/**
	 * Check if Relation
	 * @return false
	 */
	public boolean isRelation() {
		return false;
	}

	/**
	 * Get class type
	 * @return TextField type
	 */
	public String getType() {
		return TEXTFIELD_TYPE;
	}
	
	/**
	 * Public getter for the reciever value of this field
	 */
	public Object toReceiver(final Cursor pCursor, final int columnIndex) {
		// Unlike the numeric fields, NULL is not checked here. A NULL column yields whatever
		// getString returns for it.
		return pCursor.getString(columnIndex);
	}
}
