package com.selvara.orm.fields;

import android.database.Cursor;

import java.math.BigDecimal;

/**
 * Decimal column read back as an exact BigDecimal.
 */
public class DecimalField extends Field {
    public static final String DECIMALFIELD_TYPE = "DecimalField";

    /**
     * Build a java raw type decimal field - mapped in a BigDecimal
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     * @param isUnique Boolean is unique
     */
    public DecimalField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                        boolean canBeBlank, boolean hasDBIndex, boolean isUnique){
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.DecimalField(!nullable && !canBeBlank, null));
    }

    /**
     * Build a java raw type decimal field - mapped in a BigDecimal
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     */
    public DecimalField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex){
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.DecimalField(!nullable && !canBeBlank, null));
    }

    public Object toReceiver(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return null;
        }

        // Only checked for non-NULL values. Every other receiver class is rejected.
        if (getReceiverClass() != BigDecimal.class) {
            throw new RuntimeException("Invalid DecimalField receiver class");
        }

        // Reading the column as a string avoids passing the value through a double and losing
        // digits.
        return new BigDecimal(cursor.getString(index));
    }

    @Override
    public boolean isRelation() {
        return false;
    }

    public boolean equalsValues(Object value1, Object value2) {
        boolean equal = value1 == value2;

        if (!equal) {
            if (value1 != null && value2 != null) {
                BigDecimal value2BigDecimal = null;

                // value2 may be a BigDecimal or a numeric String. Any other type leaves the result
                // false. A non-numeric String throws NumberFormatException.
                if (value2 instanceof BigDecimal) {
                    value2BigDecimal = (BigDecimal) value2;
                } else if (value2 instanceof String) {
                    value2BigDecimal = new BigDecimal((String) value2);
                }

                BigDecimal value1BigDecimal = (BigDecimal) value1;

                if (value2BigDecimal != null) {
                    // compareTo ignores scale, so 1.0 and 1.00 are equal here, while
                    // BigDecimal.equals would call them different.
                    equal = value1BigDecimal.compareTo(value2BigDecimal) == 0;
                }
            }
        }

        return equal;

    }

    public String getType() {return DECIMALFIELD_TYPE;};
}
