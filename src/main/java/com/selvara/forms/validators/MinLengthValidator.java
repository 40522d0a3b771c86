/*
 * Rejects strings shorter than the limit; isValid fails only when compare returns -1.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MinLengthValidator extends BaseLimitValidator {
    public MinLengthValidator(Number limit_) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_SHORT, "value is too short: wanted(%s)/actual(%s)", limit_);
    }

    @Override
    protected Number cleanInput(Object value) {
        if (value instanceof String) {
            return ((String) value).length();
        }

        // Returning null makes validate throw for any non-String, null included, and the message
        // then reads actual(null).
        return null;
    }

    @Override
    protected boolean isValid(Number value, Number limit) {
        return NumberUtils.compare(value, limit) != -1;
    }
}
