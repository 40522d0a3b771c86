/*
 * Cleans numbers into BigDecimal values, rounded to a set number of significant digits and cut to
 * a fixed scale, and writes them as plain decimal text. NumberField.toJava hands every input,
 * including parsed text, to cleanedNumber. cleanedNumber applies the precision with a MathContext
 * and then setScale with rounding down. The optional bounds become min and max value validators,
 * which run after this cleaning.
 */
package com.selvara.forms.fields;

import android.content.ContentValues;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxValueValidator;
import com.selvara.forms.validators.MinValueValidator;

import java.math.BigDecimal;
import java.math.MathContext;

public class DecimalField extends NumberField {

    /**
     * Zero significant digits in a MathContext means no limit, so by default only the scale trims.
     */
    private int precision = 0;
    /**
     * Digits kept after the point; extra ones are cut toward zero and missing ones are padded, so
     * 2.5 becomes 2.5000000000.
     */
    private int scale = 10;

    public DecimalField() {
        super();
    }

    public DecimalField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public DecimalField(boolean required, Object initialValue, String minValue, String maxValue) {
        super(required, initialValue);
        // Bounds are given as text and parsed exactly; text that is not a number throws
        // NumberFormatException from the constructor.
        if (minValue!=null && minValue.length()!=0) {
            BigDecimal minBD = new BigDecimal(minValue);
            addValidator(new MinValueValidator(minBD));
        }
        if (maxValue!=null && maxValue.length()!=0) {
            BigDecimal maxBD = new BigDecimal(maxValue);
            addValidator(new MaxValueValidator(maxBD));
        }
    }

    public DecimalField(boolean required, Object initialValue, String minValue, String maxValue, int precision, int scale) {
        super(required, initialValue);
        if (minValue!=null && minValue.length()!=0) {
            BigDecimal minBD = new BigDecimal(minValue);
            addValidator(new MinValueValidator(minBD));
        }
        if (maxValue!=null && maxValue.length()!=0) {
            BigDecimal maxBD = new BigDecimal(maxValue);
            addValidator(new MaxValueValidator(maxBD));
        }
        this.precision = precision;
        // With precision 3 and scale 2, 1234.5 is rounded half up to 1.23E+3 and then set to
        // 1230.00.
        this.scale = scale;
    }

    public static DecimalField optionalDecimalField() {
        return new DecimalField();
    }

    public static DecimalField requiredDecimalField() {
        return new DecimalField(true, null);
    }

    /**
     * Null after cleaning is stored as SQL NULL; otherwise the value goes in as text with the
     * trailing zeros from its scale.
     */
    public void setCleanContentValue(ContentValues contentValue, String column, Object value) throws ValidationException {
        BigDecimal cleanedValue = (BigDecimal)getCleanValue(value);
        if (cleanedValue==null) {
            contentValue.putNull(column);
        }
        else {
            contentValue.put(column, cleanedValue.toPlainString()); // this will avoid rounding problems when inserting
        }
    }

    @Override
    public ContentValue getContentValue(Object value) {
        if (value==null) {
            return ContentValue.Null;
        }

        return new ContentValue(((BigDecimal)value).toPlainString());
    }

    @Override
    public Number cleanedNumber(Number number) {
        // A MathContext built from a count alone rounds half up.
        MathContext mathContext = new MathContext(precision);
        if (number instanceof BigDecimal) {
            // BigDecimal input, as parsed text, keeps all its digits up to precision and scale.
            return ((BigDecimal)number).round(mathContext).setScale(scale, BigDecimal.ROUND_DOWN);
        }

        // Other Number types go through their toString, so the Double 0.1 becomes exactly 0.1
        // rather than its longer binary value.
        return new BigDecimal(number.toString(), mathContext).setScale(scale, BigDecimal.ROUND_DOWN);
    }

    @Override
    public Number cleanedNumber(String text) {
        MathContext mathContext = new MathContext(precision);
        // Same steps as for a number, starting from text; malformed text throws
        // NumberFormatException.
        return new BigDecimal(text, mathContext).setScale(scale, BigDecimal.ROUND_DOWN);
    }

}
