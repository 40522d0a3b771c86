/*
 * Converts form input into a date4j DateTime that holds the UTC wall-clock time of the given
 * moment, and stores it as "yyyy-MM-dd HH:mm:ss.SSS" UTC text. Strings are parsed with a custom
 * format or with a per-zone list of default patterns cached in a static map. Numbers are epoch
 * times, and a Date gives its instant. Every branch first builds a DateTime in sourceTimeZone, and
 * the last step moves it from that zone to UTC.
 */
package com.selvara.forms.fields;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeField extends Field {


    /**
     * One formatter per thread, since SimpleDateFormat is not safe to share; its UTC zone makes
     * the written text match the DateTime's own fields.
     */
    private static final ThreadLocal<DateFormat> contentValueDateFormatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * Tried in order. The first pattern that reads the whole input wins, so a zone or a fraction
     * is never left unread.
     */
    private static final String[] DEFAULT_DATE_TIME_FORMATS = new String[]{
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd HH:mmZ",
            "yyyy-MM-dd HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ssZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZZZZ",
    };
    /**
     * Keyed by source zone and filled lazily by getFormatsForTimeZone under the class lock; each
     * list is then shared by every field that uses that zone.
     */
    private static final Map<TimeZone, List<DateFormat>> DATE_TIME_FORMATS = new HashMap<TimeZone, List<DateFormat>>();


    private DateFormat dateFormat = null;
    /**
     * Starts as UTC; the pattern constructor leaves it there and gives the zone id to the parser
     * instead.
     */
    private TimeZone sourceTimeZone = TimeZone.getTimeZone("UTC");

    public DateTimeField() {
        super();
    }

    public DateTimeField(boolean required, Object initialValue) {
        super(required, initialValue);
    }

    public DateTimeField(boolean required, Object initialValue, String dateFormatPattern, String sourceTimeZoneId) {
        super(required, initialValue);
        if (dateFormatPattern!=null && dateFormatPattern.length()>0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
            // An unknown zone id gives GMT from TimeZone.getTimeZone rather than failing.
            // setLenient is not called here, so the parser keeps SimpleDateFormat's lenient
            // default.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(sourceTimeZoneId));
            this.dateFormat = simpleDateFormat;
        }
        else {
            // Without a pattern, the id sets the zone in which the default patterns read zoneless
            // text.
            this.sourceTimeZone = TimeZone.getTimeZone(sourceTimeZoneId);
        }
    }

    public DateTimeField(boolean required, Object initialValue, DateFormat dateFormat) {
        super(required, initialValue);
        // sourceTimeZone stays UTC here, so the parsed instant is kept in UTC.
        this.dateFormat = dateFormat;
    }

    public DateTimeField(boolean required, Object initialValue, TimeZone sourceTimeZone) {
        super(required, initialValue);
        this.sourceTimeZone = sourceTimeZone;
    }

    public static DateTimeField optionalDateTimeField() {
        return new DateTimeField();
    }

    public static DateTimeField requiredDateTimeField() {
        return new DateTimeField(true, null);
    }

    @Override
    public ContentValue getContentValue(Object value) {
        if (value==null) {
            return ContentValue.Null;
        }

        // Reads the wall-clock fields as UTC and formats them back in UTC, so the text carries the
        // same fields: a wall-clock 10:00:00 is written with "10:00:00.000".
        long timestampMillis = ((DateTime) value).getMilliseconds(TimeZone.getTimeZone("UTC"));
        DateFormat format = contentValueDateFormatter.get();
        String formatted = format.format(new Date(timestampMillis));
        return new ContentValue(formatted);
    }

    @Override
    public Object toJava(Object value) throws ValidationException {
        value = super.toJava(value);
        if (value==null) {
            return null;
        }

        if (value instanceof DateTime) {
            ;
        }
        else if (value instanceof String) {
            // As in DateField, a custom format is the only one tried.
            List<DateFormat> dateFormatsToTry = dateFormat!=null ? Arrays.asList(dateFormat) : getFormatsForTimeZone(this.sourceTimeZone);

            boolean parsed = false;
            for (DateFormat format : dateFormatsToTry) {
                try {
                    // A fraction finer than milliseconds, as ".123456", is cut to its milliseconds.
                    String dateAsString = dateFormat != null ? (String) value : ((String) value).replaceFirst("(\\.\\d{3})\\d+", "$1");
                    ParsePosition position = new ParsePosition(0);
                    Date date;
                    // A format is shared, so one parse runs at a time.
                    synchronized (format) {
                        date = format.parse(dateAsString, position);
                    }
                    // Unread input sends the loop on to the next pattern, so text ending in +0200
                    // is passed over by the plain HH:mm pattern and read by HH:mmZ.
                    if (date == null || position.getIndex() < dateAsString.length()) {
                        throw new ParseException(dateAsString, position.getErrorIndex());
                    }
                    // Expresses the parsed instant as wall-clock time in sourceTimeZone, which the
                    // final step converts back.
                    value = DateTime.forInstant(date.getTime(), this.sourceTimeZone);
                    parsed = true;
                    break;
                } catch (ParseException e) {
                    continue;
                }
            }

            if (!parsed) {
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE_TIME.getCode(), "unable to parse datetime: " + value);
            }
        }
        else {
            if (value instanceof Long) {
                long timestampMillis = (Long) value;
                // Milliseconds since the epoch.
                value = DateTime.forInstant(timestampMillis, this.sourceTimeZone);
            }
            else if (value instanceof Integer) {
                int timestamp = (Integer) value;
                // Integer input is seconds; the long literal makes the product a long, so
                // 2000000000 seconds does not overflow int.
                long timestampMillis = timestamp * 1000l;
                value = DateTime.forInstant(timestampMillis, this.sourceTimeZone);
            }
            else if (value instanceof Double) {
                double timestampMillis = (Double) value;
                // The fraction is dropped toward zero.
                value = DateTime.forInstant((long)timestampMillis, this.sourceTimeZone);
            }
            else if (value instanceof Date) {
                Date date = (Date) value;
                value = DateTime.forInstant(date.getTime(), this.sourceTimeZone);
            }
            else {
                throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: " + value);
            }
        }


        DateTime dateTimeVal = (DateTime)value;
        // Moves the wall-clock time from sourceTimeZone to UTC: with the default patterns and a
        // UTC+2 source zone, text "10:00" is read as 08:00Z, held as 10:00 in the source zone, and
        // returned as 08:00.
        value = dateTimeVal.changeTimeZone(this.sourceTimeZone, TimeZone.getTimeZone("UTC"));

        return value;
    }

    /**
     * Synchronized so that only one thread builds and stores a zone's list; each pattern is
     * compiled with that zone, and later calls with an equal key return the same list.
     */
    private static synchronized List<DateFormat> getFormatsForTimeZone(TimeZone timeZone) {
        List<DateFormat> cachedDateFormats = DATE_TIME_FORMATS.get(timeZone);
        if (cachedDateFormats==null) {
            cachedDateFormats = new ArrayList<DateFormat>();
            for (String formatString : DEFAULT_DATE_TIME_FORMATS) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
                dateFormat.setTimeZone(timeZone);
                cachedDateFormats.add(dateFormat);
            }
            DATE_TIME_FORMATS.put(timeZone, cachedDateFormats);
        }

        return cachedDateFormats;
    }

    public final TimeZone getSourceTimeZone() {
        return sourceTimeZone;
    }

    /**
     * Changes the zone used by later toJava calls; it does not change the zone of a custom format
     * that was already built.
     */
    public final void setSourceTimeZone(TimeZone sourceTimeZone) {
        this.sourceTimeZone = sourceTimeZone;
    }
}
