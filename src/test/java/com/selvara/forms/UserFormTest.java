/*
 * Checks the sign-up UserForm and the field and validator classes it relies on, without any
 * screen. signUpForm fills the properties one by one with setValueForProperty. codeOf reads back
 * the error code for one property, going one level into nested errors. refusal runs one field's
 * getCleanValue and turns a ValidationException into its code. The other tests check parsing
 * limits, date and time conversion, and comparisons between mixed number types.
 */
package com.selvara.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdalia.remote.core.model.UserForm;
import android.content.ContentValues;

import com.selvara.forms.fields.DateField;
import com.selvara.forms.fields.DateTimeField;
import com.selvara.forms.fields.DecimalField;
import com.selvara.forms.fields.Field;
import com.selvara.forms.fields.IntegerField;
import com.selvara.forms.fields.ShortField;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.utils.NumberUtils;
import com.selvara.forms.validators.MaxValueValidator;
import com.selvara.forms.validators.MinValueValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

@RunWith(RobolectricTestRunner.class)
public class UserFormTest {

    /** The form as SettingsFragment fills it for a sign-up. */
    private static UserForm signUpForm(String firstName, String lastName, String email, Boolean tcuAccepted) {
        UserForm form = new UserForm(null);
        form.setValueForProperty(lastName, "lastName");
        form.setValueForProperty(firstName, "firstName");
        form.setValueForProperty(email, "email");
        // No avatar is set, and username and password are fixed, so each test varies only the
        // names, the email and the terms.
        form.setValueForProperty(null, "avatar");
        form.setValueForProperty(tcuAccepted, "tcuAccepted");
        form.setValueForProperty("user-1", "username");
        form.setValueForProperty("secret", "password");
        return form;
    }

    private static String codeOf(UserForm form, String property) {
        ValidationException exception = form.getValidationExceptions().get(property);
        if (exception != null && exception.getChildrenExceptions() != null) {
            // When a property's error holds child errors, the code of the first child is the one
            // returned.
            exception = exception.getChildrenExceptions().get(0);
        }
        return exception == null ? null : exception.getCode();
    }

    @Test
    public void validSignUpHasNoErrors() {
        UserForm form = signUpForm("Jean", "Dupont", "", true);
        // The readable errors serve as the failure message, so a broken rule is named if this
        // fails. An empty email is accepted.
        assertTrue(form.getReadableValidationExceptions(), form.isValid());
        assertEquals("Jean", form.getCleanedData().get("firstName"));
    }

    @Test
    public void refusesEmptyNameMalformedEmailAndMissingTerms() {
        // Each bad value must get its own code, and the valid last name must get none.
        UserForm form = signUpForm("", "Dupont", "not-an-email", null);
        assertFalse(form.isValid());
        assertEquals(DefaultValidationExceptionCode.VALUE_IS_TOO_SHORT.getCode(), codeOf(form, "firstName"));
        assertEquals(DefaultValidationExceptionCode.VALUE_IS_INVALID.getCode(), codeOf(form, "email"));
        assertEquals(DefaultValidationExceptionCode.VALUE_IS_REQUIRED.getCode(), codeOf(form, "tcuAccepted"));
        assertNull(form.getValidationExceptions().get("lastName"));
    }

    private static String refusal(Field field, Object value) {
        try {
            field.getCleanValue(value);
            // A null result means the value was accepted.
            return null;
        } catch (ValidationException e) {
            return e.getCode();
        }
    }

    @Test
    public void fieldsCleanValuesWithoutLosingOrWrappingThem() throws ValidationException {
        // 2147483648 is Integer.MAX_VALUE + 1, so it must be refused rather than wrapped to a
        // negative int.
        assertEquals(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(), refusal(new IntegerField(), "2147483648"));
        // 70000 is above Short.MAX_VALUE, 32767, so the conversion is refused instead of
        // truncated.
        assertEquals(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), refusal(new ShortField(), 70000));
        // BigDecimal.equals also compares scale, so the cleaned value must keep all 17 integer
        // digits and come back with ten decimal places.
        assertEquals(new BigDecimal("12345678901234567.8900000000"), new DecimalField().getCleanValue("12345678901234567.89"));

        // A day read with a pattern west of UTC is written back as the same day.
        TimeZone zone = TimeZone.getDefault();
        // A zone behind UTC is set only for this parse. The finally block restores the default so
        // that later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DateField field = new DateField(false, null, "dd/MM/yyyy");
            ContentValues values = new ContentValues();
            field.getContentValue(field.getCleanValue("01/12/2026")).putIn(values, "day");
            assertEquals("2026-12-01", values.getAsString("day"));
        } finally {
            TimeZone.setDefault(zone);
        }

        // A zone or a fraction after the seconds is read, never left behind.
        DateTimeField dateTime = new DateTimeField();
        // The +0200 offset is applied, so 10:00 local becomes 08:00, and the milliseconds are
        // kept.
        assertEquals(new DateTime("2026-12-01 08:00:00.123"), dateTime.getCleanValue("2026-12-01 10:00:00.123+0200"));
        // A T separator is accepted, and the six fraction digits .123456 come back as .123.
        assertEquals(new DateTime("2026-12-01 10:00:00.123"), dateTime.getCleanValue("2026-12-01T10:00:00.123456"));
    }

    @Test
    public void limitValidatorsCompareMixedNumberTypes() throws ValidationException {
        new MinValueValidator(1).validate(1L);
        new MaxValueValidator(new BigDecimal("2.5")).validate(2);
        // Each pair mixes types: long against int, int against BigDecimal, short against long. All
        // of them are equal to or within the limit, so they pass.
        new MaxValueValidator(3L).validate((short) 3);
        try {
            // 2.0001 is only just over 2, so the fraction of the double must count in the
            // comparison.
            new MaxValueValidator(2).validate(2.0001d);
            throw new AssertionError("2.0001 passed a maximum of 2");
        } catch (ValidationException e) {
            assertEquals(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG.getCode(), e.getCode());
        }
        try {
            // 0 is below 0.5 only if the fraction of the BigDecimal limit counts.
            new MinValueValidator(new BigDecimal("0.5")).validate(0);
            throw new AssertionError("0 passed a minimum of 0.5");
        } catch (ValidationException e) {
            assertEquals(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL.getCode(), e.getCode());
        }
        // (double) Long.MAX_VALUE is 2^63, and 2^63 minus 4096 is 9223372036854771712, which is
        // 4095 below Long.MAX_VALUE.
        assertEquals(1, NumberUtils.compare(Long.MAX_VALUE, (double) Long.MAX_VALUE - 4096));
        // NaN sorts above any number.
        assertEquals(1, NumberUtils.compare(Double.NaN, 1));
        assertEquals(-1, NumberUtils.compare(Double.NEGATIVE_INFINITY, Long.MIN_VALUE));
        // 9007199254740993 is 2^53 + 1, which a double can't hold and rounds to 2^53, so only an
        // exact comparison gives 1 here.
        assertEquals(1, NumberUtils.compare(new BigDecimal("9007199254740993"), 9007199254740992L));
    }
}
