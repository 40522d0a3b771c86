/*
 * Manages the to-many side of a relationship for one owner object by working through the inverse
 * side, where each related row points back to the owner through the inverse relationship's
 * reference column. Reads build a QuerySet that filters that column on the owner's id. Writes
 * either set the inverse relationship on single objects and save them, or bulk-update the column
 * to the owner's id or to null. Each write looks up the related Entity and the inverse
 * Relationship by name through the owner's context.
 */
package com.selvara.orm;

import android.content.ContentValues;

import com.selvara.orm.fields.Relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class represents the logic to manage one to many relationships
 */
public class RelatedManager<T extends ManagedObject> {

    /**
     * The owner, whose id is what related rows store in their reference column.
     */
    private ManagedObject managedObject = null;

    public RelatedManager(ManagedObject pManagedObject, Relationship pRelationship) {
        managedObject = pManagedObject;
        relationship = pRelationship;
    }

    /**
     * Seen from the owner's side; its inverse relationship name must exist on the related entity.
     */
    private Relationship relationship = null;

    @SuppressWarnings("unchecked")
    public QuerySet<T> all() {
        ManagedObjectContext context = managedObject.getManagedObjectContext();
        // An owner without a context yields null instead of a QuerySet.
        if (context == null)
            return null;

        Entity entity = context.getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());


        // The inverse relationship names the column in related rows that holds the owner's id.
        Relationship dual = entity.getRelationships().get(relationship.getInverseRelationshipName());

        String dualReferenceField = dual.getReferenceFieldName();
        return (QuerySet<T>) new QuerySet<>(managedObject.getManagedObjectContext(), relationship.getRelatedEntityName()).filter(new Q(dualReferenceField, Q.EQ, managedObject.getId()));

    }

    /**
     * Points pMo back at the owner and saves it right away.
     */
    public void add(ManagedObject pMo) {
        pMo.setRelatedObject(relationship.getInverseRelationshipName(), managedObject);
        pMo.save();
    }

    @SuppressWarnings("unchecked")
    public void replaceAll(Collection<ManagedObject> pNewRelatedObjects) {
        QuerySet<T> currentRelatedObjects = all();

        List<Object> currentRelatedObjectsIdList = new ArrayList<>();

        List<Object> newRelatedObjectsIdList = new ArrayList<>();

        // Splits the given objects by whether they are already in the current related set, using
        // contains on its result().
        for (ManagedObject mo : pNewRelatedObjects) {
            if (currentRelatedObjects.result().contains(mo))
                currentRelatedObjectsIdList.add(mo.getId());
            else
                newRelatedObjectsIdList.add(mo.getId());
        }
        // For example, with current rows {1, 2, 3} and new objects {2, 4}, the kept list is [2]
        // and the added list is [4]; rows 1 and 3 lose their reference and row 4 gets the owner's
        // id.
        QuerySet<T> deleted = currentRelatedObjects.filter(new Q("id", Q.IN, currentRelatedObjectsIdList).negate());

        clear(deleted);

        Entity entity = managedObject.getManagedObjectContext().getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());
        Relationship dualRelationship = entity.getRelationships().get(relationship.getInverseRelationshipName());

        ContentValues params = new ContentValues();
        params.put(dualRelationship.getReferenceFieldName(), managedObject.getId());

        // Uses a fresh QuerySet over the whole related entity, because the objects being attached
        // are not in the current related set.
        new QuerySet<T>(managedObject.getManagedObjectContext(), relationship.getRelatedEntityName()).filter(new Q("id", Q.IN, newRelatedObjectsIdList)).update(params);
    }

    @SuppressWarnings("unchecked")
    public T create(ContentValues pParams) {
        Entity entity = managedObject.getManagedObjectContext().getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());
        Relationship dualRelationship = entity.getRelationships().get(relationship.getInverseRelationshipName());
        // Writes the owner's id into the caller's pParams before the insert, so that object is
        // modified.
        pParams.put(dualRelationship.getReferenceFieldName(), managedObject.getId());
        return (T) managedObject.getManagedObjectContext().insertObject(entity, pParams);
    }

    /**
     * Only the link is removed; the object is saved with a null inverse relationship and is not
     * deleted.
     */
    public void remove(T pMo) {
        pMo.setRelatedObject(relationship.getInverseRelationshipName(), null);
        pMo.save();
    }

    public void clear() {
        clear(all());
    }

    @SuppressWarnings("unchecked")
    private void clear(QuerySet clearAll) {
        Entity entity = managedObject.getManagedObjectContext().getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());
        Relationship dualRelationship = entity.getRelationships().get(relationship.getInverseRelationshipName());

        String dualReferenceField = dualRelationship.getReferenceFieldName();

        ContentValues params = new ContentValues();
        // Clearing sets the reference column to null in one bulk update, and the rows themselves
        // stay in place.
        params.putNull(dualReferenceField);

        clearAll.update(params);
    }

}
