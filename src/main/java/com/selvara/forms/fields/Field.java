/*
 * Base of every form field: holds whether a value is required, its initial value and an optional
 * list of extra validators, and defines the cleaning pipeline. getCleanValue runs the subclass's
 * toJava conversion, then the required check, then all added validators. A ValidationException
 * from any stage stops the pipeline. Subclasses supply toJava and getContentValue.
 */
package com.selvara.forms.fields;

import android.util.Log;

import com.selvara.forms.ContentValue;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.RequiredValueValidator;
import com.selvara.forms.validators.Validator;

import java.util.ArrayList;
import java.util.List;

abstract public class Field {

    private boolean required = false;
    private Object initialValue = null;
    /**
     * Created on the first addValidator call, so a field without validators never allocates the
     * list.
     */
    private List<Validator> validators = null;


    public Field() {
        super();
    }

    public Field(Object initialValue) {
        super();
        this.initialValue = initialValue;
    }

    public Field(boolean required) {
        super();
        this.required = required;
    }

    public Field(boolean required, Object initialValue) {
        super();

        this.required = required;
        this.initialValue = initialValue;
    }

    public abstract ContentValue getContentValue(Object value);

    public final void addValidator(Validator validator) {
        if (validators==null) {
            validators = new ArrayList<Validator>();
        }
        validators.add(validator);
    }

    /**
     * Order matters: validators receive the converted value, so they compare, for example, an
     * Integer rather than the raw text, and a conversion failure stops before any check runs.
     */
    public final Object getCleanValue(Object value) throws ValidationException {
        value = toJava(value);
        validate(value);
        runValidators(value);
        return value;
    }

    /**
     * Overridable; the required check runs here, before the added validators.
     */
    public void validate(Object value) throws ValidationException {
        if (required) {
            RequiredValueValidator requiredValueValidator = new RequiredValueValidator();
            requiredValueValidator.validate(value);
        }
    }

    /**
     * Every validator runs even after one fails, and all failures are thrown together in one
     * ValidationException.
     */
    private final void runValidators(Object value) throws ValidationException {
        if (validators!=null) {
            List<ValidationException> exceptions = new ArrayList<ValidationException>();
            for (Validator validator : validators) {
                try {
                    validator.validate(value);
                } catch (ValidationException e) {
                    exceptions.add(e);
                }
            }

            if (!exceptions.isEmpty()) {
                throw new ValidationException(exceptions);
            }
        }
    }

    /**
     * Identity hook; subclasses call it first and then convert its result.
     */
    public Object toJava(Object value) throws ValidationException {
        return value;
    }

    /**
     * Returns null both for a null clean value and for a failed one; the failure is only logged at
     * verbose level.
     */
    public final String getStringRepresentationForValue(Object value) {
        try {
            Object cleanValue = getCleanValue(value);
            return cleanValue!=null ? cleanValue.toString() : null;
        } catch (ValidationException e) {
            Log.v(getClass().getName(), e.getLocalizedMessage());
        }
        return null;
    }

    public final boolean isRequired() {
        return required;
    }

    public final Object getInitialValue() {
        return initialValue;
    }

}
