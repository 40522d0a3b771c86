/*
 * Cleans numbers into Integer values, rejecting ones outside the int range, and stores them
 * through a ContentValue. NumberField.toJava handles both numbers and text, which reaches
 * cleanedNumber as a BigDecimal. Bounds become min and max value validators.
 */
package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;

public class IntegerField extends NumberField {


    public IntegerField() {
        super();
    }

    public IntegerField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public IntegerField(boolean required, Object initialValue, Integer minValue, Integer maxValue) {
        super(required, initialValue, minValue, maxValue);
    }

    public static IntegerField optionalIntegerField() {
        return new IntegerField();
    }

    public static IntegerField requiredIntegerField() {
        return new IntegerField(true, null);
    }

    @Override
    public Number cleanedNumber(Number number) {
        if (number instanceof Integer) {
            return number;
        }
        // Truncates: 3.9 gives 3. Beyond the int range, as the Long 2147483648, it is refused.
        if (number.longValue() != number.intValue()) {
            // NumberField.toJava turns this into a ValidationException.
            throw new NumberFormatException("out of the int range: " + number);
        }
        return number.intValue();
    }

    @Override
    public Number cleanedNumber(String text) {
        // Text with a fraction or outside the int range throws NumberFormatException.
        return Integer.parseInt(text);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        // Expects the Integer from toJava; the cast accepts null.
        return new ContentValue((Integer)value);
    }

}
