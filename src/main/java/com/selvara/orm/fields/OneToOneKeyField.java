/*
 * Declares a one-to-one key column by passing its settings to ForeignKeyField with the final flag
 * fixed to true. The first constructor reads the key as a Long.
 */
package com.selvara.orm.fields;

/**
 * Relation Field Holder
 *
 */
public class OneToOneKeyField extends ForeignKeyField {
	public OneToOneKeyField(boolean isPrimaryKey, boolean nullable, boolean canBeBlank, String relationName,
			String relatedEntityName, String inverseRelationshipName) {
		super(Long.class, isPrimaryKey, nullable, canBeBlank, relationName, relatedEntityName, inverseRelationshipName, true);
	}
	
	public OneToOneKeyField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable,
			boolean canBeBlank, String relationName, String relatedEntityName, String inverseRelationshipName) {
		super(receiverClass, isPrimaryKey, nullable, canBeBlank, relationName, relatedEntityName, inverseRelationshipName, true);
	}
}
