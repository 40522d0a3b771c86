/*
 * Checks a value against a numeric limit. validate turns the input into a number with the
 * subclass's cleanInput, then asks the subclass's isValid. A null number or a failed check throws
 * ValidationException with the stored code and a message formatted with the limit first and the
 * cleaned value second.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Locale;

public abstract class BaseLimitValidator implements Validator {
    private DefaultValidationExceptionCode code = null;
    private String errorMessageFormat = null;
    private Number limit = 0;

    @SuppressWarnings("MethodParameterNamingConvention")
    public BaseLimitValidator(DefaultValidationExceptionCode code_, String errorMessageFormat_, Number limit_) {
        this.code = code_;
        this.errorMessageFormat = errorMessageFormat_;
        this.limit = limit_;
    }

    @Override
    public void validate(Object value) throws ValidationException {
        Number processedValue = cleanInput(value);
        // A null from cleanInput short-circuits, so isValid never receives null.
        if (processedValue == null || !isValid(processedValue, this.limit)) {
            String errorMessage = String.format(Locale.ENGLISH, this.errorMessageFormat, this.limit, processedValue);
            throw new ValidationException(this.code.getCode(), errorMessage);
        }
    }

    protected abstract Number cleanInput(Object value);

    protected abstract boolean isValid(Number value, Number limit);
}
