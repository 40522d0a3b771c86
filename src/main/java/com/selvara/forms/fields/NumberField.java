/*
 * Shared conversion for numeric fields: toJava turns a Number, or a String parsed in the field's
 * locale, into the subclass's type through cleanedNumber, and any other type fails. Conversion
 * errors, including a NumberFormatException from a subclass, come out as a ValidationException
 * with a code for the kind of input. Optional bounds become min and max value validators, which
 * Field runs after conversion.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxValueValidator;
import com.selvara.forms.validators.MinValueValidator;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

public abstract class NumberField extends Field {

    /**
     * Sets the separators used to read text: with the default US locale "1,234" reads as 1234,
     * while with Locale.GERMANY "1,5" reads as 1.5.
     */
    private Locale locale = Locale.US;

    public NumberField() {
        super();
    }

    public NumberField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public NumberField(boolean required, Object initialValue, Number minValue, Number maxValue) {
        super(required, initialValue);
        if (minValue!=null) {
            addValidator(new MinValueValidator(minValue));
        }
        if (maxValue!=null) {
            addValidator(new MaxValueValidator(maxValue));
        }
    }

    /**
     * Receives every Number, including the BigDecimal parsed from text, and returns it in the
     * field's own type; it may throw NumberFormatException to reject the value.
     */
    public abstract Number cleanedNumber(Number number);

    public abstract Number cleanedNumber(String text) throws NumberFormatException;

    @Override
    public Object toJava(Object value) throws ValidationException {
        value = super.toJava(value);
        if (value==null) {
            return null;
        }

        if (value instanceof Number) {
            try {
                value = cleanedNumber((Number)value);
            } catch (NumberFormatException e) {
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value + ": " + e.getLocalizedMessage());
            }
        }
        else if (value instanceof String) {
            // A new format is built on each call, so no parser state is shared between threads.
            DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance(this.locale);
            format.setParseBigDecimal(true);
            try {
                // Reads a prefix and ignores trailing text, so "12abc" gives 12, while "" throws
                // ParseException. The result is a BigDecimal, so no digit is lost.
                Number number = format.parse((String)value);
                value = cleanedNumber(number);
            } catch (ParseException e) {
                // A ParseException comes from text with no leading number.
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(), "unable to parse number: " + value + ": " + e.getLocalizedMessage());
            } catch (NumberFormatException e) {
                // A NumberFormatException here comes from cleanedNumber, for example a value
                // outside the int range in IntegerField.
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(), "unable to parse number: " + value + ": " + e.getLocalizedMessage());
            }
        }
        else {
            // Booleans, Dates and other types fail here.
            throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value);
        }

        return value;
    }


    /**
     * Affects only text parsed by later toJava calls.
     */
    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

}
