/*
 * Reads floating-point columns from a Cursor into Float or Double and compares two such values as
 * doubles. toReceiver chooses the getter from the receiver class, and getType gives the key that
 * SQLiteEntity maps to a REAL column.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class RealField extends Field {
	public static final String REALFIELD_TYPE = "RealField";

	public RealField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final Boolean hasDBIndex, final Boolean isUnique) {
		super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, null);
	}

	public RealField(final Class<? extends Object> receiverClass, final boolean isPrimaryKey, final boolean nullable, final boolean canBeBlank, final Boolean hasDBIndex) {
		super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, null);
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
	 * @return RealField type
	 */
	public String getType() {
		return REALFIELD_TYPE;
	}

	/**
	 * Public getter for the reciever value of this field
	 */
	public Object toReceiver(final Cursor pCursor, final int columnIndex) {
		if (pCursor.isNull(columnIndex)) {
			return null;
		}
		if (this.getReceiverClass() == Float.class) {
			return pCursor.getFloat(columnIndex);
		}
		if (this.getReceiverClass() == Double.class) {
			return pCursor.getDouble(columnIndex);
		}
		// Only Float and Double are accepted; a Number receiver fails here.
		throw new RuntimeException("Invalid RealField receiver class");
	}

	@Override
	public boolean equalsValues(final Object v1, final Object v2) {
		// Equal references or two nulls are equal; exactly one null stays unequal.
		boolean equal = (v1 == v2);
		if (!equal && v1 != null && v2 != null) {
			// A Float is widened, so 0.1f becomes 0.10000000149011612 and does not equal Double
			// 0.1. Any other value, Integer 3 included, counts as 0.0. Double.equals also treats
			// NaN as equal to NaN and 0.0 as unequal to -0.0.
			final Double n1 = (v1 instanceof Double) ? ((Double) v1) : (v1 instanceof Float) ? ((Float) v1).doubleValue() : 0;
			final Double n2 = (v2 instanceof Double) ? ((Double) v2) : (v2 instanceof Float) ? ((Float) v2).doubleValue() : 0;
			equal = n1.equals(n2);
		}
		return equal;
	}
}
