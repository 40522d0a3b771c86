/*
 * Rejects numbers below the limit; isValid fails only when compare returns -1.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MinValueValidator extends BaseLimitValidator {

    public MinValueValidator(Number limit_) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL, "value is too small: wanted(%s)/actual(%s)", limit_);
    }

    @Override
    protected Number cleanInput(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }

        // A null here makes validate throw without calling isValid, so non-Number input and null
        // always fail as too small.
        return null;
    }

    @Override
    protected boolean isValid(Number value, Number limit) {
        return NumberUtils.compare(value, limit) != -1;
    }
}
