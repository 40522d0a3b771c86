package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * Maps a column holding an integer to a Boolean. The form field is required only when the field
 * allows neither blank nor NULL.
 */
public class BooleanField extends Field {
    public static final String BOOLEANFIELD_TYPE = "BooleanField";

    /**
     * Boolean field constructor
     * @param receiverClass receiver class
     * @param isPrimaryKey if the field is a primary key
     * @param nullable if the field can be null
     * @param canBeBlank if the field can be left blank
     * @param hasDBIndex if a db index must be added (for performance)
     * @param isUnique Whether the field is unique
     */
    public BooleanField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                        boolean canBeBlank, Boolean hasDBIndex, Boolean isUnique) {
        // The form field is required only when both blank and NULL are disallowed.
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.BooleanField(!canBeBlank && !nullable, null));
    }

    /**
     * Constructor without unique constraint
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     */
    public BooleanField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, Boolean hasDBIndex){
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.BooleanField(!canBeBlank && !nullable, null));
    }

    @Override
    public Object toReceiver(Cursor cursor, int index) {
        // Only the stored value 1 reads as true, so any other non-null integer (0, 2, -1) reads as
        // false. SQL NULL stays null rather than becoming false.
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    @Override
    public boolean isRelation() {
        return false;
    }

    @Override
    public boolean equalsValues(Object value1, Object value2) {
        boolean res = super.equalsValues(value1, value2);

        // If plain equality fails, both values go through toDatabase so inputs of different types
        // compare by their cleaned value. A value that fails to convert throws instead of
        // comparing unequal.
        if (!res) {
            if (value1 != null && value2 != null) {
                // The cast requires the cleaned database value to be a Boolean.
                Boolean val1 = (Boolean) toDatabase(value1).getValue();
                Boolean val2 = (Boolean) toDatabase(value2).getValue();

                res = val1.equals(val2);
            }

        }

        return res;
    }

    public String getType() {return BOOLEANFIELD_TYPE;};
}
