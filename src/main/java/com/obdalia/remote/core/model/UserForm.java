/*
 * Declarative form for user profile input, whose annotated fields set each value's constraints.
 * First name, last name and terms acceptance are required, and every text value is capped at 255
 * characters. cleanEmail checks the email format and raises a ValidationException on a bad one.
 * The constructor hands the raw data map to DeclarativeForm, and the string constants match the
 * field names.
 */
package com.obdalia.remote.core.model;

import android.text.TextUtils;
import android.util.Patterns;

import com.selvara.forms.annotations.BooleanFieldMarker;
import com.selvara.forms.annotations.CharFieldMarker;
import com.selvara.forms.fields.BooleanField;
import com.selvara.forms.fields.CharField;
import com.selvara.forms.forms.DeclarativeForm;
import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Map;

public class UserForm extends DeclarativeForm {

    //region Constants and Enumerations
    // -----------------------------------------
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String FIRSTNAME = "firstName";
    public static final String LASTNAME = "lastName";
    public static final String EMAIL = "email";
    public static final String AVATAR = "avatar";
    public static final String TCU_ACCEPTED = "tcuAccepted";

    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Global Variables
    // -----------------------------------------
    @CharFieldMarker(required = false, minLength = 0, maxLength = 255)
    private final CharField username = null;

    @CharFieldMarker(required = false, minLength = 0, maxLength = 255)
    private final CharField password = null;

    /**
     * minLength 1 together with required rejects an empty first name; lastName has the same rule.
     */
    @CharFieldMarker(required = true, minLength = 1, maxLength = 255)
    private final CharField firstName = null;

    @CharFieldMarker(required = true, minLength = 1, maxLength = 255)
    private final CharField lastName = null;

    @CharFieldMarker(required = false, minLength = 0, maxLength = 255)
    private final CharField email = null;

    @CharFieldMarker(required = false, minLength = 0, maxLength = 255)
    private final CharField avatar = null;

    /**
     * Required, so input without a tcuAccepted value does not pass this field's rule.
     */
    @BooleanFieldMarker(required = true)
    private final BooleanField tcuAccepted = null;

    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Initializers and Class Methods
    // -----------------------------------------
    public UserForm(Map<String, Object> data) {
         super(data);
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Validators
    // -----------------------------------------
    private Object cleanEmail(Object value) throws ValidationException {
        // The cast assumes a String or null; any other type throws ClassCastException.
        String email = (String)value;
        boolean isValid = (TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches());
        if (!isValid) {
            throw new ValidationException(DefaultValidationExceptionCode.VALUE_IS_INVALID.getCode(), "invalid mail format !");
        }
        // Returns the input unchanged, with no trimming or lower-casing.
        return value;
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////
}
