/*
 * Maps a text column holding a UTC timestamp to a date4j DateTime and compares such values. Reads
 * parse the stored text with a per-thread formatter using the pattern "yyyy-MM-dd HH:mm:ss.SSS" in
 * UTC. Writes go through the base class, which hands the value to a form DateTimeField built with
 * the UTC zone. equalsValues takes either stored text or another DateTime as its second argument.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeField extends Field {
    public static final String DATETIMEFIELD_TYPE = "DateTimeField";

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance from
     * newFormat instead of sharing one across threads.
     */
    private final ThreadLocal<DateFormat> dateTimeInternalFormatter = new ThreadLocal<DateFormat>() {
        protected final DateFormat initialValue() {
            return newFormat();
        }
    };

    /**
     * Constructor without unique constraint
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     */
    public DateTimeField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                         boolean canBeBlank, boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.DateTimeField(!nullable && !canBeBlank, null, TimeZone.getTimeZone("UTC")));
    }

    /**
     * Constructor with unique constraint
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     * @param isUnique Boolean is unique
     */
    public DateTimeField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                         boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.DateTimeField(!nullable && !canBeBlank, null, TimeZone.getTimeZone("UTC")));
    }

    /**
     * A fixed US locale and UTC zone make one instant always produce the same text, e.g. epoch
     * millisecond 0 formats as "1970-01-01 00:00:00.000".
     */
    public static DateFormat newFormat() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat;
    }


    public Object toReceiver(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return null;
        }

        // Only DateTime receivers are supported; any other receiver class fails here whenever the
        // column holds a value.
        if (getReceiverClass() != DateTime.class) {
            throw new RuntimeException("Invalid DateTimeField receiver class");
        }

        try {
            // The text is read as UTC, turned into epoch milliseconds, and rebuilt as a DateTime
            // for that instant in UTC.
            return DateTime.forInstant(dateTimeInternalFormatter.get().parse(cursor.getString(index)).getTime(), TimeZone.getTimeZone("UTC"));
        } catch (ParseException e) {
            throw new RuntimeException("Unable to parse db saved date time", e);
        }
    }

    @Override
    public boolean isRelation() {
        return false;
    }

    public boolean equalsValues(Object value1, Object value2) {
        boolean equal = value1 == value2;

        if (!equal) {
            if (value1 != null && value2 != null) {
                // Text is compared by formatting value1, so it must match the formatter output
                // exactly, including all three millisecond digits; the same instant written with
                // fewer digits compares unequal.
                if (value2 instanceof String) {
                    String value2Str = ((String) value2);
                    long value1Time = ((DateTime) value1).getMilliseconds(TimeZone.getTimeZone("UTC"));

                    equal = value2Str.equals(dateTimeInternalFormatter.get().format(new Date(value1Time)));
                } else if (value2 instanceof DateTime) {
                    // Two DateTime values are equal when both resolve to the same UTC millisecond,
                    // whatever their other fields.
                    equal = ((DateTime) value2).getMilliseconds(TimeZone.getTimeZone("UTC")) == ((DateTime) value1).getMilliseconds(TimeZone.getTimeZone("UTC"));
                } else {
                    // value1 is cast to DateTime in both branches above; a second value of any
                    // other type ends here.
                    throw new RuntimeException("Invalid DateTimeField input type " + value2.getClass().getName());
                }
            }
        }

        return equal;

    }

    public String getType() {return DATETIMEFIELD_TYPE;};
}
