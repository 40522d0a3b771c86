/*
 * Cleans numbers into Long values and stores them through a ContentValue, with optional bounds
 * checked by min and max value validators after NumberField.toJava has converted the input.
 */
package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;

public class LongField extends NumberField {

    public LongField() {
        super();
    }

    public LongField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public LongField(boolean required, Object initialValue, Long minValue, Long maxValue) {
        super(required, initialValue, minValue, maxValue);
    }

    public static LongField optionalLongField() {
        return new LongField();
    }

    public static LongField requiredLongField() {
        return new LongField(true, null);
    }

    @Override
    public Number cleanedNumber(Number number) {
        if (number instanceof Long) {
            return number;
        }
        // Any other Number, including the BigDecimal from parsed text, is truncated, so 3.9 gives
        // 3.
        return number.longValue();
    }

    @Override
    public Number cleanedNumber(String text) {
        // Accepts only whole numbers in the long range; anything else throws
        // NumberFormatException.
        return Long.parseLong(text);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        return new ContentValue((Long)value);
    }

}
