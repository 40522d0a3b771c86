package com.selvara.orm;

/**
 * Thrown by Entity.validate when an entity of the data model is inconsistent.
 */
public class EntityValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityValidationException(Entity entity, String message) {
		super(message);
	}
}
