package com.selvara.orm.fields;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date stored as "yyyy-MM-dd" text and read back as java.util.Date, or as java.sql.Date when that
 * is the receiver class.
 */
public class DateField extends Field {
    public static final String DATEFIELD_TYPE = "DateField";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private final ThreadLocal<DateFormat> dateFormatter = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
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
    public DateField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                     boolean canBeBlank, Boolean hasDBIndex){
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false, new com.selvara.forms.fields.DateField(!nullable && !canBeBlank, null));
    }

    /**
     * Constructor with unique constraint
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param hasDBIndex Boolean has DB index
     * @param isUnique Whether the field have a unique constraint
     */
    public DateField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
                     boolean canBeBlank, Boolean hasDBIndex, Boolean isUnique){
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique, new com.selvara.forms.fields.DateField(!nullable && !canBeBlank, null));
    }

    public static DateFormat newFormat() {
        // Locale.US keeps the pattern independent of the device locale. No time zone is set, so
        // parsing yields midnight in the default zone.
        return new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
    }

    @Override
    public Object toReceiver(Cursor cursor, int index) {

        if (cursor.isNull(index)) {
            return null;
        }

        String date = cursor.getString(index);
        Date dateDate;

        try {
            dateDate = dateFormatter.get().parse(date);
        } catch (ParseException e) {
            // Unparseable stored text fails loudly instead of being read as null.
            throw new RuntimeException("Invalid date format "+date, e);
        }

        // The receiver class must be exactly java.sql.Date to get one, and subclasses do not
        // match.
        if (getReceiverClass() == java.sql.Date.class) {
            return new java.sql.Date(dateDate.getTime());
        } else {
            return dateDate;
        }
    }

    @Override
    public boolean isRelation() {
        return false;
    }

    /**
     * value1 must be a Date because of the cast. value2 may be a String in the stored format or a
     * Date. Values are compared by millisecond instant, so a Date carrying a time of day never
     * equals the midnight parsed from its string.
     */
    public boolean equalsValues(Object value1, Object value2) {
        boolean equal = value1 == value2;

        if (!equal) {
            if (value1 != null && value2 != null) {
                long value2Time;

                if (value2 instanceof String) {
                    try {
                        value2Time = dateFormatter.get().parse((String) value2).getTime();
                    } catch (ParseException e) {
                        throw new RuntimeException("Invalid date format " + value2, e);
                    }
                } else if (value2 instanceof java.util.Date) {
                    value2Time = ((java.util.Date) value2).getTime();
                } else if (value2 instanceof java.sql.Date) {
                    value2Time = ((java.sql.Date) value2).getTime();
                } else {
                    // An unsupported type throws rather than returning false.
                    throw new RuntimeException("Invalid DateField input type " + value2.getClass().getName());
                }

                equal = value2Time == ((Date) value1).getTime();
            }
        }

        return equal;

    }

    public String getType() {return DATEFIELD_TYPE;};
}
