/*
 * Each constant carries a code string, returned by getCode, that is its name in lower case; for
 * example, VALUE_IS_TOO_LONG gives value_is_too_long.
 */
package com.selvara.forms.forms;

/**
 * The codes carried by the ValidationException thrown by the fields and validators of the forms.
 */
public enum DefaultValidationExceptionCode {
	UNKNOWN("unknown"),
	CUMULATED_EXCEPTIONS("cumulated_exceptions"),
	VALUE_IS_REQUIRED("value_is_required"),
	VALUE_IS_INVALID("value_is_invalid"),
	VALUE_IS_TOO_LONG("value_is_too_long"),
	VALUE_IS_TOO_SHORT("value_is_too_short"),
	VALUE_IS_TOO_BIG("value_is_too_big"),
	VALUE_IS_TOO_SMALL("value_is_too_small"),
	UNABLE_TO_CONVERT_TYPE("unable_to_convert_type"),
	UNABLE_TO_PARSE_BOOLEAN("unable_to_parse_boolean"),
	UNABLE_TO_PARSE_NUMBER("unable_to_parse_number"),
	UNABLE_TO_PARSE_DATE("unable_to_parse_date"),
	UNABLE_TO_PARSE_DATE_TIME("unable_to_parse_date_time");

	/**
	 * Set once per constant, so renaming a constant leaves the code unchanged.
	 */
	private final String code;

	DefaultValidationExceptionCode(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
