/*
 * Reads integer columns from a Cursor into the Java integer type the field was declared with, and
 * compares two such values as numbers. toReceiver picks the Cursor getter from the receiver class,
 * and equalsValues widens both sides to long before comparing. getType returns the key that
 * SQLiteEntity maps to an INTEGER column.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class IntegerField extends Field {
	public static final String INTEGERFIELD_TYPE = "IntegerField";

    public IntegerField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final boolean hasDBIndex, final Boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, null);
    }

    /**
     * Same as the other constructor, but the column never gets a database index.
     */
    public IntegerField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final Boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, false, isUnique, null);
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
	 * @return IntegerField type
	 */
	public String getType() {
		return INTEGERFIELD_TYPE;
	}
	
	/**
	 * Public getter for the reciever value of this field
	 */
	public Object toReceiver(final Cursor pCursor, final int columnIndex) {
		// NULL is checked before any getter, so a NULL column comes back as null rather than 0.
		if (pCursor.isNull(columnIndex)) {
			return null;
		}
		if (this.getReceiverClass() == Long.class) {
			return pCursor.getLong(columnIndex);
		}
		if (this.getReceiverClass() == Short.class) {
			return pCursor.getShort(columnIndex);
		}
		if (this.getReceiverClass() == Integer.class) {
			return pCursor.getInt(columnIndex);
		}
		// A plain Number receiver is read as a long, the widest of the integer getters.
		if (this.getReceiverClass() == Number.class) {
			return pCursor.getLong(columnIndex);
		}
		// Any other receiver class, such as Byte, fails only when a row is read.
		throw new RuntimeException("Invalid IntegerField receiver class");
	}
	
	@Override
	public boolean equalsValues(final Object v1, final Object v2) {
		// The same reference or two nulls are equal; if exactly one side is null the result stays
		// false.
		boolean equal = (v1 == v2);
		if (!equal && v1 != null && v2 != null) {
			// Both sides are widened to long, so Integer 5 equals Long 5L and Double 5.7 counts as
			// 5; a value that is not a Number counts as 0.
			final Long n1 = (v1 instanceof Number) ? ((Number) v1).longValue() : Long.valueOf(0);
			final Long n2 = (v2 instanceof Number) ? ((Number) v2).longValue() : Long.valueOf(0);
			equal = n1.equals(n2);
		}
		return equal;
	}
}
