package com.selvara.orm.fields;

/**
 * Foreign key stored as an integer column that also acts as the relationship to another entity.
 */
public class ForeignKeyField extends IntegerField implements Relationship {
    private final String relationName;
    private final String relatedEntityName;
    private String inverseRelationshipName;
    /**
     * Stays null until FieldFactory sets it to the Java attribute name that holds this key.
     */
    private String referenceFieldName;

    /**
     * Default foreign key field
     * @param receiverClass class of the receiver
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param relationName relationName
     * @param relatedEntityName relatedEntityName
     * @param inverseRelationshipName inverseRelationshipName
     * @param isUnique if the field is unique
     */
    public ForeignKeyField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, String relationName, String relatedEntityName, String inverseRelationshipName, boolean isUnique){
        // A foreign key is never given a DB index.
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, false, isUnique);

        this.relationName = relationName;
        this.relatedEntityName = relatedEntityName;
        this.inverseRelationshipName = inverseRelationshipName;
    }

    /**
     * Default foreign key field
     * @param isPrimaryKey if the field is a primary key
     * @param nullable canBeNull
     * @param canBeBlank canBeBlank
     * @param relationName relationName
     * @param relatedEntityName relatedEntityName
     * @param inverseRelationshipName inverseRelationshipName
     */
    public ForeignKeyField(boolean isPrimaryKey, boolean nullable, boolean canBeBlank, String relationName, String relatedEntityName, String inverseRelationshipName){
        // The receiver is fixed to Long and no DB index is added.
        super(Long.class, isPrimaryKey, nullable, canBeBlank, false);

        this.relationName = relationName;
        this.relatedEntityName = relatedEntityName;
        this.inverseRelationshipName = inverseRelationshipName;
    }


    @Override
    public String getRelationshipName() {
        return relationName;
    }

    public Relationship getInverseRelationship() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getRelatedEntityName() {
        return relatedEntityName;
    }

    @Override
    public String getReferenceFieldName() {
        return referenceFieldName;
    }

    @Override
    public void setReferenceFieldName(String referenceFieldName) {
        this.referenceFieldName = referenceFieldName;
    }


    @Override
    public String getInverseRelationshipName() {
        return this.inverseRelationshipName;
    }

    /**
     * Unlike the relation name and the related entity name, the inverse name can be changed after
     * construction.
     */
    @Override
    public void setInverseRelationshipName(String inverseRelationshipName) {
        this.inverseRelationshipName = inverseRelationshipName;
    }

    /**
     * A foreign key is never a to-many relationship.
     *
     * @return false
     */
    @Override
    public boolean isToManyRelationship() {
        return false;
    }

    @Override
    public boolean isRelation() {
        // Returning true makes FieldFactory cast this field to Relationship and register it as a
        // relation.
        return true;
    }
}
