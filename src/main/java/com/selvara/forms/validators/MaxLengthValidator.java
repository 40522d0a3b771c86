/*
 * Rejects strings longer than the limit, measuring length in characters.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MaxLengthValidator extends BaseLimitValidator {

    public MaxLengthValidator(Number limit_) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_LONG, "value is too long: wanted(%s)/actual(%s)", limit_);
    }

    @Override
    protected Number cleanInput(Object value) {
        if (value instanceof String) {
            return ((String) value).length();
        }
        // Non-String input, null included, counts as length 0, so it is compared like an empty
        // string rather than rejected outright.
        return 0;
    }

    @Override
    protected boolean isValid(Number value, Number limit) {
        return NumberUtils.compare(value, limit) != 1;
    }
}
