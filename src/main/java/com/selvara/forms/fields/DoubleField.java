/*
 * Cleans numbers into Double values and stores them as doubles in ContentValues or a ContentValue.
 * Input is converted by NumberField.toJava, which passes parsed text to cleanedNumber as a
 * BigDecimal. Bounds become min and max value validators.
 */
package com.selvara.forms.fields;

import android.content.ContentValues;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.ValidationException;

public class DoubleField extends NumberField {

    public DoubleField() {
        super();
    }

    public DoubleField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public DoubleField(boolean required, Object initialValue, Double minValue, Double maxValue) {
        super(required, initialValue, minValue, maxValue);
    }

    public static DoubleField optionalDoubleField() {
        return new DoubleField();
    }

    public static DoubleField requiredDoubleField() {
        return new DoubleField(true, null);
    }

    @Override
    public Number cleanedNumber(Number number) {
        if (number instanceof Double) {
            return number;
        }
        // BigDecimal, Integer and Long inputs become the nearest double, so digits beyond about
        // seventeen significant ones are lost.
        return number.doubleValue();
    }

    @Override
    public Number cleanedNumber(String text) {
        // Accepts forms such as "1e3" and "NaN"; malformed text throws NumberFormatException.
        return Double.parseDouble(text);
    }

    /**
     * Null after cleaning is stored as SQL NULL in the column.
     */
    public void setCleanContentValue(ContentValues contentValue, String column, Object value) throws ValidationException {
        Double cleanedValue = (Double)getCleanValue(value);
        if (cleanedValue==null) {
            contentValue.putNull(column);
        }
        else {
            contentValue.put(column, cleanedValue);
        }
    }

    @Override
    public ContentValue getContentValue(Object value) {
        return new ContentValue((Double)value);
    }

}
