package com.selvara.forms.forms;

import android.content.ContentValues;

import com.selvara.forms.fields.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 
 * @ingroup forms
 * 
 * Generic form implementation.
 */
public abstract class Form {

	/**
	 * A key value for the validationExceptions map to get the exceptions relative to the form itself and not to a particular field.
	 */
	public static final String NON_FIELD_ERRORS_KEY = "Form.NON_FIELD_ERRORS_KEY";

	/**
	 * Containing the raw data used to fill the form
	 */
	private Map<String, Object> data;

	/**
	 * Contains the cleaned data after full cleaning
	 */
	private Map<String, Object> cleanedData;

	/**
	 * Contains the cleaned values after full cleaning
	 */
	private ContentValues cleanedValues;

	/**
	 * Populated with the validation exceptions
	 */
	private Map<String, ValidationException> validationExceptions;

	/**
	 * The fields for this form, that must be implemented in child classes 
	 */
	private Map<String, Field> fields;

	/**
	 * The cleanedData map will be null as long as the fullClean() method as not been called. See {@link #getCleanedData} to get some understanding on
	 * how the data are "cleared".
	 * 
	 * @param data
	 * 
	 */
	public Form(final Map<String, Object> data) {
		// A null map is replaced by an empty one, so data is never null after construction. A
		// given map is used, not copied, so setValueForProperty writes into the caller's map.
		this.data = data != null ? data : new HashMap<String, Object>();
		cleanedData = null;
		validationExceptions = null;
		fields = null;
	}

	/**
	 * Returns the cleaned values extracted from the form.
	 */
	public ContentValues getCleanedValues() {
		return cleanedValues;
	}

	/**
	 * Does this form have any validation exception ?
	 * 
	 * @return
	 */
	public final boolean isValid() {
		// Triggers a full clean if no result has been computed yet.
		return (getValidationExceptions() == null)
				|| getValidationExceptions().isEmpty();
	}

	/**
	 * Register a field with the form (validation mechanic ...)
	 * 
	 * @param propertyName
	 * @param field
	 * @throws IllegalArgumentException
	 */
	public void registerField(final String propertyName,
			final Field field) throws IllegalArgumentException {
		if (propertyName == null || field == null || propertyName.length() == 0) {
			throw new IllegalArgumentException(
					"cannot register a null or empty property/field : "
							+ propertyName + "/" + field);
		}
		if (getFields().containsKey(propertyName)) {
			throw new IllegalArgumentException(propertyName
					+ " property is already registered in this form, "
					+ "cannot override it");
		} else {
			getFields().put(propertyName, field);
		}
	}

	/**
	 * Retrieve the field object corresponding to the property name parameter
	 * 
	 * @param propertyName
	 * @return
	 */
	public final Field getField(final String propertyName) {
		return getFields().get(propertyName);
	}

	private Map<String, Field> getFields() {
		if (fields == null) {
			// fields must be assigned before populateFields runs. registerField calls getFields()
			// again, and a null map here would recurse without end.
			fields = new HashMap<String, Field>();
			populateFields();
		}
		return fields;
	}

	/**
	 * Register the form fields
	 */
	protected abstract void populateFields();

	/**
	 * Set a value for a particular property name
	 * 
	 * @param value
	 * @param propertyName
	 */
	public final void setValueForProperty(final Object value,
			final String propertyName) {
		data.put(propertyName, value);
		// Clearing the errors makes the next getValidationExceptions() re-clean. cleanedData and
		// cleanedValues keep the previous results until then. Changes made directly to the data
		// map are not detected.
		validationExceptions = null;
	}

	/**
	 * Once the fullClean() method has been called (when getValidationExceptions() is called with no validation exceptions computed),
	 * cleanedData will contain the success map for the form.
	 * 
	 * @return
	 */
	public final Map<String, Object> getCleanedData() {
		return cleanedData;
	}

	/**
	 * The fullClean() method is called when this method is called with no validation exceptions computed;
	 * validationExceptions will then contain the exceptions map for the form.
	 * 
	 * @return
	 */
	public final Map<String, ValidationException> getValidationExceptions() {
		if (validationExceptions == null) {
			fullClean();
		}
		return validationExceptions;
	}

	/**
	 * Return the validation exceptions in a human readable form with simple line breaks
	 * 
	 * @return
	 */
	public final String getReadableValidationExceptions() {
		StringBuilder sb = new StringBuilder();
		if (getValidationExceptions() != null) {
			for (Map.Entry<String, ValidationException> anException : getValidationExceptions()
					.entrySet()) {
				sb.append("- '").append(anException.getKey()).append("': \n");
				// A cumulated exception carries no message of its own, so its children are listed
				// instead.
				if (anException
						.getValue()
						.getCode()
						.equals(
								DefaultValidationExceptionCode.CUMULATED_EXCEPTIONS
										.getCode())) {
					for (ValidationException aChildrenException : anException
							.getValue().getChildrenExceptions()) {
						sb.append(">>").append(aChildrenException).append("\n");
					}
				} else {
					sb.append(">>").append(
							anException.getValue().getLocalizedMessage())
							.append("\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Clean the form, more precisely clean all the fields and the form itself.
	 */
	@SuppressWarnings("unchecked")
	private void fullClean() {
		// We initialize the 2 maps and the content values
		cleanedData = new HashMap<String, Object>(getFields().keySet().size());
		// Both maps are sized to the number of registered fields.
		validationExceptions = new HashMap<String, ValidationException>(
				getFields().keySet().size());
		cleanedValues = new ContentValues();

		// Clean each registered field
		cleanFields();

		// Form-level validation
		cleanForm();

		// Runs whether or not the form is valid.
		postClean();
	}

	/**
	 * Cleaning each field using the generic validation methods.
	 */
	private void cleanFields() {
		// Iterating the registered fields
		for (String aPropertyName : getFields().keySet()) {
			Object value = null;
			if (data != null) {
				value = data.get(aPropertyName);
			}
			Field currentField = getFields().get(aPropertyName);
			try {
				Object valueToSet = currentField.getCleanValue(value);
				cleanedData.put(aPropertyName, valueToSet);
				// Stored right away so the generic value is kept when no custom clean method
				// exists.
				currentField.getContentValue(valueToSet).putIn(cleanedValues,
						aPropertyName);

				// We try to get a method like cleanFieldNameFirstUppercase
				StringBuilder builder = new StringBuilder("clean");
				// For property "age" this looks for cleanAge(Object). getDeclaredMethod searches
				// only the runtime class, not its superclasses.
				builder.append(aPropertyName.substring(0, 1).toUpperCase(
						Locale.ENGLISH));
				builder.append(aPropertyName.substring(1,
						aPropertyName.length()));
				try {
					Method method = this.getClass().getDeclaredMethod(
							builder.toString(), Object.class);
					method.setAccessible(true);
					// Try to get and cast the result of this method
					Object result = method.invoke(this, valueToSet);
					// The custom method's result replaces the generic value in both cleanedData
					// and cleanedValues.
					cleanedData.put(aPropertyName, result);
					currentField.getContentValue(result).putIn(cleanedValues,
							aPropertyName);
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					// It's possible that the child class hasn't declared this
					// method
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// A ValidationException from the custom method is unwrapped and recorded like
					// a field error. Any other failure aborts the whole clean as a
					// RuntimeException.
					if (e.getTargetException() instanceof ValidationException) {
						throw (ValidationException) e.getTargetException();
					} else {
						throw new RuntimeException(e);
					}
				}

			} catch (ValidationException e) {
				validationExceptions.put(aPropertyName, e);
				// clean the form of the undefined value
				cleanedData.remove(aPropertyName);
				cleanedValues.remove(aPropertyName);
			}
		}
	}

	/**
	 * Cleaning the form (from parent), that can means anything ...
	 * 
	 * The implementor should take care of checking that the given cleanedData contains the expected fields, because if an exception is raised during the field
	 * cleaning, the corresponding key won't be set in the cleaned data.
	 */
	private void cleanForm() {
		// Try to apply a custom constraint
		try {
			// The map returned by clean() replaces cleanedData but not cleanedValues. On failure,
			// cleanedData keeps the field results and the error goes under NON_FIELD_ERRORS_KEY.
			cleanedData = clean();
		} catch (ValidationException e) {
			validationExceptions.put(Form.NON_FIELD_ERRORS_KEY, e);
		}
	}

	/**
	 * Override this method for the custom validation and return the cleaned data.
	 * 
	 * @return
	 * @throws ValidationException
	 */
	protected Map<String, Object> clean() throws ValidationException {
		return cleanedData;
	}

	/**
	 * Once the form is cleaned and is valid nothing prevents you from your to format the data a special manner.
	 */
	protected void postClean() {
	}

	public Map<String, String> getFormattedData() {
		Map<String, String> formattedData = null;
		// Returns null until a clean has run.
		if (cleanedData != null) {
			formattedData = new HashMap<String, String>(cleanedData.size());
			for (Map.Entry<String, Object> aKey : cleanedData.entrySet()) {
				// Null values become the text "null".
				formattedData.put(aKey.getKey(), String.valueOf(aKey.getValue()));
			}
		}
		return formattedData;
	}
}
