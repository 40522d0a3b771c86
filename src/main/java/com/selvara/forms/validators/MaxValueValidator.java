/*
 * Rejects numbers above the limit; isValid fails only when compare returns 1.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MaxValueValidator extends BaseLimitValidator {
    public MaxValueValidator(Number limit_) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG, "value is too big: wanted(%s)/actual(%s)", limit_);
    }

    @Override
    protected Number cleanInput(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Anything that is not a Number, null included, becomes 0 and is checked as if zero had
        // been entered.
        return 0;
    }

    @Override
    protected boolean isValid(Number value, Number limit) {
        return NumberUtils.compare(value, limit) != 1;
    }
}
