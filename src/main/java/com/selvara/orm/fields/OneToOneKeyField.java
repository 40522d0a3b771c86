package com.selvara.orm.fields;

/**
 * Relation Field Holder
 *
 */
public class OneToOneKeyField extends ForeignKeyField {
	/**
	 * Without an explicit receiver class the receiver defaults to Long. Both constructors pass
	 * true as the last ForeignKeyField argument.
	 */
	public OneToOneKeyField(boolean nullable, boolean unique, boolean primaryKey, String relatedEntityName,
			String relationshipName, String inverseRelationshipName) {
		super(Long.class, nullable, unique, primaryKey, relatedEntityName, relationshipName, inverseRelationshipName, true);
	}
	
	public OneToOneKeyField(Class<? extends Object> receiverClass, boolean nullable, boolean unique,
			boolean primaryKey, String relatedEntityName, String relationshipName, String inverseRelationshipName) {
		super(receiverClass, nullable, unique, primaryKey, relatedEntityName, relationshipName, inverseRelationshipName, true);
	}
}
