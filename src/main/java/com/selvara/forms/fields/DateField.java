/*
 * Converts form input into a java.util.Date for a date-only field and stores it as "yyyy-MM-dd"
 * text. Strings are parsed with one custom format when one is given, or else with the strict
 * built-in list. Long, Integer and Double values are all taken as milliseconds since the epoch.
 * The parsing formats are shared across threads and locked for each parse, while the storage
 * formatter is kept per thread.
 */
package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateField extends Field {


    /**
     * SimpleDateFormat holds mutable state, so each thread gets its own copy; it has no zone set,
     * so the day written is the day in the device's default zone.
     */
    private static final ThreadLocal<DateFormat> contentValueDateFormatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Used only when no custom format is given. These parsers have no zone set, so they read in
     * the device's default zone, as a pattern given to the constructor does.
     */
    private static final List<DateFormat> DATE_FORMATS = new ArrayList<DateFormat>();
    static {
        DATE_FORMATS.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        DATE_FORMATS.get(0).setLenient(false);
    }

    /**
     * Null means the built-in list is used; otherwise this is the only format tried.
     */
    private DateFormat dateFormat = null;

    public DateField() {
        super();
    }

    public DateField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public DateField(boolean required, Object initialValue, String dateFormatPattern) {
        super(required, initialValue);
        // A null or empty pattern leaves dateFormat null, so the built-in list applies.
        if (dateFormatPattern!=null && dateFormatPattern.length()>0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
            // The zone the date is written back in, so that the stored day is the one read.
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            simpleDateFormat.setLenient(false);
            this.dateFormat = simpleDateFormat;
        }
    }

    /**
     * Used as given: its zone and leniency are not changed here, and a null behaves like no custom
     * format.
     */
    public DateField(boolean required, Object initialValue, DateFormat dateFormat) {
        super(required, initialValue);
        this.dateFormat = dateFormat;
    }

    public static DateField optionalDateField() {
        return new DateField();
    }

    public static DateField requiredDateField() {
        return new DateField(true, null);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        // Null maps to the shared null value rather than to an empty string.
        if (value==null) {
            return ContentValue.Null;
        }

        DateFormat format = contentValueDateFormatter.get();
        // Expects the Date produced by toJava; any other type fails the cast.
        String formatted = format.format((Date)value);
        return new ContentValue(formatted);
    }

    @Override
    public Object toJava(Object value) throws ValidationException {
        value = super.toJava(value);
        if (value==null) {
            return null;
        }

        if (value instanceof Date) {
            ;
        }
        else if (value instanceof String) {
            // A custom format replaces the built-in list entirely rather than being tried first.
            List<DateFormat> dateFormatsToTry = dateFormat!=null ? Arrays.asList(dateFormat) : DATE_FORMATS;

            boolean parsed = false;
            Date valueDate = null;
            for (DateFormat format : dateFormatsToTry) {
                try {
                    // The whole text must be read, and the built formats are strict, so a month
                    // 13 or trailing text fails. A format is shared, so one parse runs at a time.
                    ParsePosition position = new ParsePosition(0);
                    synchronized (format) {
                        valueDate = format.parse((String) value, position);
                    }
                    if (valueDate == null || position.getIndex() < ((String) value).length()) {
                        // Turns a partial read into the same failure as a parse error, so the loop
                        // moves on to the next format.
                        throw new ParseException((String) value, position.getErrorIndex());
                    }
                    parsed = true;
                    break;
                } catch (ParseException e) {
                    continue;
                }
            }

            if (parsed) {
                value = valueDate;
            }
            else {
                // Reached when every format failed; the message carries the raw input.
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE.getCode(), "unable to parse date: " + value);
            }
        }
        else {
            if (value instanceof Long) {
                Long millis = (Long)value;
                // Milliseconds since the epoch.
                value = new Date(millis);
            }
            else if (value instanceof Integer) {
                Integer seconds = (Integer)value;
                value = new Date(Long.valueOf(seconds.longValue()) );
            }
            else if (value instanceof Double) {
                // The fraction is dropped toward zero, so 1500.9 gives 1500 ms.
                Double millisDouble = (Double)value;
                value = new Date(millisDouble.longValue());
            }
            else {
                // Other types, such as Boolean, fail here.
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value);
            }
        }

        return value;
    }
}
