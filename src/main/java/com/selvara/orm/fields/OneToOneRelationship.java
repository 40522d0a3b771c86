package com.selvara.orm.fields;

/**
 * Behaves like the to-many form, except that the reference field name is null instead of an
 * exception and it reports itself as not to-many.
 */
public class OneToOneRelationship extends OneToManyRelationship {
	public OneToOneRelationship(final String relationName, final String relatedEntityName, final String inverseRelationshipName) {
		super(relationName, relatedEntityName, inverseRelationshipName);
	}

	/**
	 * Get the reference field name
	 * 
	 * @return the reference field name
	 */
	public String getReferenceFieldName() {		
		return null;
	}
	
	/**
	 * Check if *toMany relationship
	 * @return false because 1-1
	 */
	public boolean isToManyRelationship() {
		return false;
	}
}
