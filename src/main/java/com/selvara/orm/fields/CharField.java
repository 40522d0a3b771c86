package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * Text column read back as a String. maxLength is only stored and exposed through getMaxLength.
 */
public class CharField extends Field {
    public static final String CHARFIELD_TYPE = "CharField";
    /**
     * Stays 0 until a constructor sets it.
     */
    protected int maxLength = 0;

    /**
     * Basic char field
     * @param maxLength int maxLength
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     */
    public CharField(int maxLength, Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                     boolean canBeBlank, boolean hasDBIndex) {
        // This constructor never adds a unique constraint.
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.CharField(!nullable && !canBeBlank, null));
        this.maxLength = maxLength;
    }

    /**
     * Standard char constructor with isUnique parameter
     * @param maxLength int maxLength
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     * @param isUnique Boolean is unique
     */
    public CharField(int maxLength, Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                     boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        // The form field is required only when both NULL and blank are disallowed.
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.CharField(!nullable && !canBeBlank, null));
        this.maxLength = maxLength;
    }

    /**
     * Return the maxLength
     * @return int
     */
    public int getMaxLength() {
        return maxLength;
    }


    @Override
    public Object toReceiver(Cursor cursor, int index) {
        // Unlike the other fields there is no isNull check here, so a NULL column gives whatever
        // getString returns for it.
        return cursor.getString(index);
    }

    @Override
    public String getType() {
        return CHARFIELD_TYPE;
    }

    @Override
    public boolean isRelation() {
        return false;
    }
}
