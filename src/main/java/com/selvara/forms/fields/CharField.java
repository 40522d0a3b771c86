/*
 * Converts form input into a String, with optional minimum and maximum length checks added as
 * validators. toJava keeps Strings and renders numbers, booleans, Date and date4j DateTime values
 * as text in the device's default locale and time zone; any other type fails. The length
 * validators run on the converted text inside Field.getCleanValue.
 */
package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxLengthValidator;
import com.selvara.forms.validators.MinLengthValidator;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CharField extends Field {


    public CharField() {
        super();
    }

    public CharField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public CharField(boolean required, Object initialValue, Integer minLength, Integer maxLength) {
        super(required, initialValue);
        // A null bound adds no validator, so either limit can be left open.
        if (minLength!=null) {
            addValidator(new MinLengthValidator(minLength));
        }
        if (maxLength!=null) {
            addValidator(new MaxLengthValidator(maxLength));
        }
    }

    public static CharField optionalCharField() {
        return new CharField();
    }

    public static CharField requiredCharField() {
        return new CharField(true, null);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        // Expects the String produced by toJava; any other type fails the cast.
        return new ContentValue((String)value);
    }

    @Override
    public Object toJava(Object value) throws ValidationException {
        value = super.toJava(value);
        if (value==null) {
            return null;
        }

        if (value instanceof String) {
            ;
        }
        else if (value instanceof Number) {
            // Uses the default locale's grouping and fraction rules, so in a US locale 1234567
            // gives "1,234,567" and 1.23456 gives "1.235", since the default instance keeps at
            // most three fraction digits.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            value = numberFormat.format((Number)value);
        }
        else if (value instanceof Boolean) {
            boolean b = ((Boolean)value).booleanValue();
            value = String.valueOf(b);
        }
        else if (value instanceof Date) {
            // Default-style date and time in the device locale and zone, so the same Date gives
            // different text on different devices.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            value = dateFormat.format((Date) value);
        }
        else if (value instanceof DateTime) {
            // The DateTime's fields are read as UTC to get an instant, which is then shown in the
            // device zone, so with a UTC+2 default zone a wall-clock 10:00 is shown as 12:00.
            long millis = ((DateTime)value).getMilliseconds(TimeZone.getTimeZone("UTC"));
            Date date = new Date(millis);

            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            value = dateFormat.format(date);
        }
        else {
            throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value);
        }

        return value;
    }
}
