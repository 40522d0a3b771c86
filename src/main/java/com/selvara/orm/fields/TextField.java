package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * Text column. Its type name "Text" is the key SQLiteEntity maps to TEXT.
 */
public class TextField extends Field {
	public static final String TEXTFIELD_TYPE = "Text";

	public TextField(final Class<? extends Object> receiverClass, final boolean nullable, final boolean unique, final boolean primaryKey, final boolean dbIndex, final boolean unused) {
		// The form field's first argument is false when the column is unique or a primary key, and
		// true otherwise.
		super(receiverClass, nullable, unique, primaryKey, dbIndex, unused, new com.selvara.forms.fields.CharField(!(unique || primaryKey), null));
	}

	public TextField(final Class<? extends Object> receiverClass, final boolean nullable, final boolean unique, final boolean primaryKey, final boolean dbIndex) {
		super(receiverClass, nullable, unique, primaryKey, dbIndex, false, new com.selvara.forms.fields.CharField(!(unique || primaryKey), null));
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
