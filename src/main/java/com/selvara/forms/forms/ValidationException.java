/*
 * A validation error carrying a string code. It is either a single error with a code and message,
 * or a cumulated error wrapping a list of child exceptions. Form compares the code with the
 * cumulated code to decide whether to print the children instead of the message.
 */
package com.selvara.forms.forms;

import java.util.List;

/**
 * @ingroup forms
 * 
 * Custom exception for the Validation mechanic.
 * 
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both constructors overwrite this UNKNOWN default.
	 */
	private String code = DefaultValidationExceptionCode.UNKNOWN.getCode();
	
	private List<ValidationException> childrenExceptions = null;

	/**
	 * @param code
	 * @param message
	 */
	public ValidationException(final String code, final String message) {
		super(message);
		this.code = code;
	}
	
	/**
	 * No message is set here, and the given list is kept by reference.
	 */
	public ValidationException(final List<ValidationException> childrenExceptions) {
		code = DefaultValidationExceptionCode.CUMULATED_EXCEPTIONS.getCode();
		this.childrenExceptions = childrenExceptions;
	}
	
	public String getCode() {
		return code;
	}
	
	public List<ValidationException> getChildrenExceptions() {
		return childrenExceptions;
	}
}
