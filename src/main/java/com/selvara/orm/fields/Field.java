package com.selvara.orm.fields;

import android.database.Cursor;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.ValidationException;

/**
 * Base mapping between a model attribute and a database column. It holds the column constraints
 * and an optional form field that converts values for storage.
 */
public abstract class Field {
    private final Class<? extends Object> receiverClass;
    private final boolean isPrimaryKey;
    private final boolean nullable;
    private final boolean canBeBlank;
    private final boolean hasDBIndex;
    private final boolean isUnique;
    private final com.selvara.forms.fields.Field formField;


    public Field(Class<? extends Object> receiverClass, boolean isPrimaryKey, com.selvara.forms.fields.Field formField) {
        // In this short form, nullable and canBeBlank both follow isPrimaryKey, and the field gets
        // no DB index or unique constraint.
        this(receiverClass, isPrimaryKey, isPrimaryKey, isPrimaryKey, false, false, formField);
    }

    /**
     * Basic entity field common configuration
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if it is the primary key
     * @param nullable if the field can be null
     * @param canBeBlank if the input cn be empty or null
     * @param hasDBIndex if the field has a db index
     * @param isUnique if the key is unique
     */
    public Field(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                 boolean canBeBlank, boolean hasDBIndex, boolean isUnique, com.selvara.forms.fields.Field formField) {
        this.receiverClass = receiverClass;
        this.isPrimaryKey = isPrimaryKey;
        this.nullable = nullable;
        this.canBeBlank = canBeBlank;
        this.hasDBIndex = hasDBIndex;
        this.isUnique = isUnique;
        this.formField = formField;
    }


    public Class<? extends Object> getReceiverClass() {
        return receiverClass;
    }

    /**
     * Converts a value to its database form. Null always becomes ContentValue.Null without
     * consulting the form field.
     */
    public ContentValue toDatabase(Object value) {
        ContentValue contentValue = null;

        if (value == null) {
            contentValue = ContentValue.Null;
        } else if (formField != null) {
            // With a form field, the value is cleaned first and the cleaned value is converted. A
            // validation failure becomes a RuntimeException that names the value.
            try {
                Object cleanValue = formField.getCleanValue(value);

                contentValue = formField.getContentValue(cleanValue);
            } catch (ValidationException e) {
                throw new RuntimeException(String.format("Can't convert '%s' to a database representation", value), e);
            }
        } else {
            // Without a form field, only boxed primitives, String and byte[] are accepted.
            if (value instanceof Byte) {
                contentValue = new ContentValue((Byte)value);
            } else if (value instanceof Integer) {
                contentValue = new ContentValue((Integer)value);
            } else if (value instanceof Long) {
                contentValue = new ContentValue((Long)value);
            } else if (value instanceof Float) {
                contentValue = new ContentValue((Float)value);
            } else if (value instanceof Short) {
                contentValue = new ContentValue((Short)value);
            } else if (value instanceof String) {
                contentValue = new ContentValue((String)value);
            } else if (value instanceof byte[]) {
                contentValue = new ContentValue((byte[])value);
            } else if (value instanceof Double) {
                contentValue = new ContentValue((Double)value);
            } else if (value instanceof Boolean) {
                contentValue = new ContentValue((Boolean)value);
            }

            // Any other type throws here rather than being stored.
            if (contentValue == null) {
                throw new RuntimeException(String.format("Can't convert '%s' to a database representation", value));
            }
        }

        return contentValue;
    }

    public abstract Object toReceiver(Cursor cursor, int index);

    public abstract boolean isRelation();

    public abstract String getType();

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public final boolean canBeBlank() {
        return canBeBlank;
    }

    /**
     * Returns a boxed Boolean although the stored flag is primitive.
     */
    public Boolean hasDBIndex() {
        return hasDBIndex;
    }

    public boolean isUnique() { return isUnique; }

    public boolean nullable() {
        return nullable;
    }

    /**
     * Overridable for special rules
     * By default : strictly compare the two field values using the equals method.
     *
     * @param value1 mixed
     * @param value2 mixed
     * @return true if both values are considered equal
     */
    public boolean equalsValues(Object value1, Object value2) {
        // Same reference, or both null, counts as equal. One null and one non-null value is never
        // equal.
        boolean equal = value1 == value2;

        if (!equal) {
            if (value1 != null && value2 != null) {
                equal = value1.equals(value2);
            }
        }

        return equal;
    }

    /**
     * Return default value
     * @return the initial value, null by default
     */
    public Object getInitialValue() {
        return null;
    }
}
