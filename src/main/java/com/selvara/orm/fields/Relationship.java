package com.selvara.orm.fields;

/**
 * A link from one entity to another, held by ForeignKeyField and the relationship fields.
 */
public interface Relationship {

    String getRelationshipName();

    String getRelatedEntityName();

    String getInverseRelationshipName();

    void setInverseRelationshipName(String inverseRelationshipName);

    /**
     * @return the name of the attribute that holds the key, or null when the relation has none.
     */
    String getReferenceFieldName();

    void setReferenceFieldName(String referenceFieldName);

    boolean isToManyRelationship();
}
