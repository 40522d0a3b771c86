/*
 * Fails only on null: any non-null object, including an empty string or zero, passes, and the
 * error uses the VALUE_IS_REQUIRED code.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

public class RequiredValueValidator implements Validator {
    public RequiredValueValidator() {
        super();
    }

    @Override
    public void validate(Object value) throws ValidationException {
        boolean isValid = value != null;
        if (!isValid) {
            throw new ValidationException(DefaultValidationExceptionCode.VALUE_IS_REQUIRED.getCode(), "value is required");
        }
    }
}
