/*
 * Single-method contract: validate returns normally, or throws ValidationException when the value
 * is invalid.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.ValidationException;

public interface Validator {
    void validate(Object value) throws ValidationException;
}
