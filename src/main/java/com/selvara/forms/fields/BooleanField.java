/*
 * Turns form input into a Boolean and writes the cleaned result to Android ContentValues or a
 * ContentValue. Field.getCleanValue calls toJava first and then the required check and validators,
 * so setCleanContentValue sees only a Boolean or null. Strings are matched against two word lists
 * after lowercasing.
 */
package com.selvara.forms.fields;

import android.content.ContentValues;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BooleanField extends Field {

    /**
     * Matched against the lowercased input, so "YES" and "True" count, but spaces are not trimmed,
     * so " yes" matches neither list.
     */
    private static final List<String> YES_STRING_VALUES = Arrays.asList(
            "yes", "y", "true", "t", "1", "oui"
    );

    /**
     * "none" and "null" as text give false, not a null value; only a real null returns null from
     * toJava.
     */
    private static final List<String> NO_STRING_VALUES = Arrays.asList(
            "no", "n", "false", "f", "0", "non", "none", "null"
    );

    public BooleanField() {
        super();
    }

    public BooleanField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        return new ContentValue((Boolean)value);
    }

    /**
     * Null after cleaning is stored as SQL NULL in the column rather than skipped, and a
     * ValidationException from getCleanValue passes out unchanged.
     */
    public void setCleanContentValue(ContentValues contentValue, String column, Object value) throws ValidationException {
        Boolean cleanedValue = (Boolean)getCleanValue(value);
        if (cleanedValue==null) {
            contentValue.putNull(column);
        }
        else {
            contentValue.put(column, cleanedValue);
        }
    }

    public static BooleanField optionalBooleanField() {
        return new BooleanField();
    }

    public static BooleanField requiredBooleanField() {
        return new BooleanField(true, null);
    }

    @Override
    public Object toJava(Object value) throws ValidationException {
        value = super.toJava(value);
        if (value==null) {
            return null;
        }

        if (value instanceof Boolean) {
            ;
        }
        else if (value instanceof Number) {
            // Any nonzero number, as 0.5 or the Long 4294967296, gives true.
            value = ((Number) value).doubleValue() != 0;
        }
        else if (value instanceof String) {
            // A fixed locale makes lowercasing the same on every device; a Turkish default locale
            // would otherwise turn "TRUE" into text with a dotless i that misses the list.
            String stringValue = ((String)value).toLowerCase(Locale.ENGLISH);
            if (YES_STRING_VALUES.contains(stringValue)) {
                value = true;
            }
            else if (NO_STRING_VALUES.contains(stringValue)) {
                value = false;
            }
            else {
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_BOOLEAN.getCode(), "unable to parse boolean: " + value);
            }
        }
        else {
            throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value);
        }

        return value;
    }

}
