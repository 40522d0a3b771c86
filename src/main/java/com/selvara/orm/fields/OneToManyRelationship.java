package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * A relationship field with no column of its own. getType, toReceiver and both
 * reference-field-name methods throw RuntimeException instead of returning a value.
 */
public class OneToManyRelationship extends Field implements Relationship {
	private final String relationName;
	private final String relatedEntityName;
	private String inverseRelationshipName;
	
	public OneToManyRelationship(final String relationName, final String relatedEntityName, final String inverseRelationshipName) {
		super(null, false, null);
		this.relationName = relationName;
		this.relatedEntityName = relatedEntityName;
		this.inverseRelationshipName = inverseRelationshipName;
	}

	/**
	 * Get the relationship name
	 * 
	 * @return the relationship name
	 */
	public String getRelationshipName() {
		return relationName;
	}

	/**
	 * Get the related entity name
	 * 
	 * @return the related entity name
	 */
	public String getRelatedEntityName() {
		return relatedEntityName;
	}

	/**
	 * Get the reference field name
	 * 
	 * @return the reference field name
	 */
	public String getReferenceFieldName() {		
		// Not suitable for *toMany relationships
		throw new RuntimeException("Not suitable for *toMany relationships");
	}

	/**
	 * Set the reference field name
	 */
	public void setReferenceFieldName(final String referenceFieldName) {
		// Not suitable for *toMany relationships
		throw new RuntimeException("Not suitable for *toMany relationships");
	}

	/**
	 * Check if *toMany relationship
	 * @return true because *toMany
	 */
	public boolean isToManyRelationship() {
		// Lets a caller tell this to-many form apart before calling the column methods, which
		// throw here.
		return true;
	}

	@Override
	public boolean isRelation() {
		return true;
	}

	@Override
	public String getType() {
		throw new RuntimeException("Not suitable for *toMany relationships");
	}

	@Override
	public Object toReceiver(final Cursor pCursor, final int columnIndex) {
		throw new RuntimeException("Not suitable for *toMany relationships");
	}

	@Override
	public String getInverseRelationshipName() {
		return inverseRelationshipName;
	}
	
	/**
	 * The inverse name is the only mutable state. The relation and related entity names are fixed
	 * at construction.
	 */
	public void setInverseRelationshipName(final String pName) {
		inverseRelationshipName = pName;
	}
}
