/*
 * Writes mapped resources into the ORM store as one pipeline stage. process accepts a single
 * MappedResource or a collection and requires a PersistentStoreCoordinator in the extras under
 * EXTRAS_PSC. It merges every resource inside one psc transaction and returns the list of
 * top-level row URIs. merge finds each row by its keys and updates or inserts it, recursing first
 * into to-one relations whose ids fill this row's reference columns and afterwards into to-many
 * relations whose children need this row's id. It then clears the reference on old children that
 * are no longer in the set, and MergerResult carries the inserted and updated URIs up the
 * recursion to build the transaction's PersistentStoreChanges.
 */
package com.selvara.rest2.orm.merger;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.PersistentStoreChanges;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.orm.Q;
import com.selvara.orm.Query;
import com.selvara.orm.QuerySet;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.merger.BasicMergerStage;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ORMMergerStage extends BasicMergerStage {

    private static Logger logger = LoggerFactory.getLogger(ORMMergerStage.class);

    /**
     * Key under which process expects the PersistentStoreCoordinator in the extras map. It is a
     * different string from the BaseORMMapper key.
     */
    public static String EXTRAS_PSC = "ORM_MERGER_STAGE_EXTRA_PSC";

    @Override
    public Object process(Object data, Map<String, Object> extras) throws PipelineException {
        // A null extras map counts as a missing entry, so both cases end in the PipelineException
        // below.
        PersistentStoreCoordinator psc =
                extras != null ?
                        (PersistentStoreCoordinator) extras.get(EXTRAS_PSC) :
                        null;
        if (psc == null) {
            throw new PipelineException("PSC is required");
        }
        Collection<MappedResource> resources;
        // A single MappedResource is wrapped in a one-element list so the loop handles both
        // shapes; anything else is cast to a collection of resources.
        if (MappedResource.class.isInstance(data))
            resources = new ArrayList<MappedResource>(1) {{
                add((MappedResource) data);
            }};
        else
            resources = (Collection<MappedResource>) data;
        // One context is shared by every merge in this call, including the recursive ones.
        final ManagedObjectContext moc = new ManagedObjectContext(psc);

        // Copies the reassigned local into a final variable so the anonymous Closure can capture
        // it.
        final Collection<MappedResource> finalResources = resources;
        // Filled from inside the closure with each resource's top-level URI, in input order, and
        // returned as the stage result.
        final List<Object> merged = new ArrayList<Object>(resources.size());
        psc.withTransaction(new PersistentStoreCoordinator.Closure() {
            @Override
            public PersistentStoreChanges run(SQLiteDatabase db) {

                // Aggregates URIs for the transaction's PersistentStoreChanges. deletedUris stays
                // empty because merge never deletes rows; references it clears are reported as
                // updates.
                MergerResult r = new MergerResult();
                r.insertedUris = new ArrayList<Uri>(finalResources.size());
                r.updatedUris = new ArrayList<Uri>(finalResources.size());
                r.deletedUris = new ArrayList<Uri>(0);

                for (MappedResource resource : finalResources) {
                    MergerResult merge = merge(moc, resource);
                    r.addAll(merge);
                    if (merge.topLevelsUri != null)
                        merged.add(merge.topLevelsUri);
                }

                return new PersistentStoreChanges(r.updatedUris, r.insertedUris, r.deletedUris);
            }
        });

        return merged;
    }

    private MergerResult merge(ManagedObjectContext moc, MappedResource resource) {
        return merge(moc, resource, null);
    }

    /**
     * Merges one resource and everything nested in it. It returns the resource's row URI as
     * topLevelsUri along with every URI inserted or updated below it. owningRelation is the
     * relationship the caller followed to reach this resource, null at the top level, and is used
     * only to skip cleaning up old inverse references.
     */
    private MergerResult merge(ManagedObjectContext moc, MappedResource resource, Relationship owningRelation) {
        Entity entity = moc.getPersistentStoreCoordinator().getEntity(resource.getName());
        ContentValues keys = resource.getKeys();
        // Looks the row up by its key columns; for example, keys {id: 5} select the row with id 5.
        // Zero matches means insert and one means update.
        QuerySet<?> query = moc.getObjects(entity).filter(keys);
        boolean existing = query.uris().size() > 0;
        // Keys must identify at most one row; a second match aborts the merge with a
        // RuntimeException.
        if (query.uris().size() > 1) {
            throw new RuntimeException(String.format("Unexpected count. Got %d items, expected 1", query.uris().size()));
        }

        MergerResult result = new MergerResult();
        // The keys and plain fields together form the row values, so an insert also writes the key
        // columns.
        ContentValues cv = new ContentValues();
        cv.putAll(resource.getKeys());
        if (resource.hasFields())
            cv.putAll(resource.getFields());

        Collection<Uri> updatedUris = new ArrayList<Uri>();
        Collection<Uri> createdUris = new ArrayList<Uri>();
        Collection<Uri> deletedUris = new ArrayList<Uri>();
        Uri mainUri = null;

        // First pass: to-one relations that own a reference column are merged before this row is
        // written, because the related row's id must already be in cv for the insert or update.
        if (resource.hasRelations()) {
            for (Map.Entry<String, Relationship> entry : entity.getRelationships().entrySet()) {
                Relationship relationship = entry.getValue();
                String relationshipName = entry.getKey();
                // To-many relations wait for the second pass. A to-one relation without a
                // reference field is the inverse side and stores nothing in this table.
                if (!relationship.isToManyRelationship()) {
                    if (relationship.getReferenceFieldName() != null) {
                        // Many-to-one relationships are represented by a column in the current table.
                        MappedResource relatedResource =
                                (MappedResource) resource.getRelations().get(relationshipName);
                        if (relatedResource == null) {
                            // A to-one relation given as null clears the reference column; one
                            // the resource leaves out keeps the stored reference.
                            if (resource.getRelations().containsKey(relationshipName))
                                cv.putNull(relationship.getReferenceFieldName());
                        } else {
                            MergerResult relationResult = merge(moc, relatedResource, relationship);
                            result.addAll(relationResult);
                            // parseId reads the trailing numeric segment of the related row's URI;
                            // for example, a URI ending in /author/7 stores 7 in the reference
                            // column.
                            cv.put(relationship.getReferenceFieldName(),
                                    ContentUris.parseId(relationResult.topLevelsUri));
                        }
                    }
                }
            }
        }

        if (existing) {
            Uri uri = query.uris().get(0);
            mainUri = uri;
            // Key columns are removed so only non-key values are written: keys {id: 5} with fields
            // {title: x} update just title. A resource holding only keys issues no update, and its
            // row is not reported as updated.
            ContentValues updatedValues = new ContentValues(cv);
            for(Map.Entry<String,Object> entry : resource.getKeys().valueSet())
                updatedValues.remove(entry.getKey());
            if (updatedValues.size() > 0) {
                int updatedCount = query.update(updatedValues);
                // The query was filtered down to exactly one row, so any other count aborts the
                // merge.
                if (updatedCount != 1)
                    throw new RuntimeException(String.format("Unexpected updates count. Got %d, expected 1", updatedCount));
                updatedUris.addAll(query.uris());
            }
        } else {
            // insert returns the new row's URI, which the second pass needs as the parent id.
            mainUri = new Query(entity).insert(moc, cv);
            createdUris.add(mainUri);
        }

        // Second pass: to-many relations are merged only now, because each child row must
        // reference this row's id, which is known only after the insert or lookup above.
        if (resource.hasRelations()) {
            for (Map.Entry<String, Relationship> entry : entity.getRelationships().entrySet()) {
                Relationship relationship = entry.getValue();
                String relationshipName = entry.getKey();
                String inverseRelationShipName = relationship.getInverseRelationshipName();
                Entity relatedEntity = moc.getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());
                // The inverse is found by name on the related entity; for a to-many relation it
                // must be a to-one reference held by the child rows.
                Relationship inverseRelationShip = relatedEntity.getRelationships().get(inverseRelationShipName);

                if (relationship.isToManyRelationship()) {
                    List<MergerResult> relatedResources = null;
                    // A to-many relation's value is a collection of child resources. When the
                    // resource has no entry for it, nothing is merged and old children are left
                    // alone.
                    Collection<MappedResource> relationshipUris = resource.getRelations() == null ? null : (Collection<MappedResource>) resource.getRelations().get(relationshipName);
                    if (relationshipUris != null) {
                        relatedResources = new ArrayList<MergerResult>();
                        for (MappedResource relatedResource : relationshipUris) {
                            // relatedResource needs to contain the inverse relationship; point it to the current object if missing
                            if (inverseRelationShip.isToManyRelationship()) {
                                throw new RuntimeException(String.format("Many to many relations are not supported: %s/%s <-> %s/%s", entity.getName(), relationshipName, relatedEntity.getName(), inverseRelationShipName));
                            } else {
                                MappedResource inverseRelatedResource =
                                        (MappedResource) relatedResource.getRelations().get(inverseRelationShipName);
                                // A child that omits its back-reference gets a stub keyed only by
                                // this row's id, so the child's own first pass fills its reference
                                // column. Because the stub holds only keys, its nested merge finds
                                // this row and writes nothing. The child's relation map is changed
                                // in place.
                                if (inverseRelatedResource == null) {
                                    ContentValues ownerKeys = new ContentValues();
                                    ownerKeys.put("id", ContentUris.parseId(mainUri));
                                    relatedResource.getRelations().put(inverseRelationShipName, new MappedResource(entity.getName(), ownerKeys, null, null));
                                }
                            }

                            // Passing the relationship as owningRelation lets the child skip
                            // cleaning up this same link.
                            MergerResult relationshipResult = merge(moc, relatedResource, relationship);
                            result.addAll(relationshipResult);
                            relatedResources.add(relationshipResult);
                        }
                    }
                    // relatedResources may be null if no relations are provided
                    if (relatedResources != null && !inverseRelationShip.isToManyRelationship()) {
                        // If an old inverse relationship still exists, we need to remove it
                        // NB: inverseRelationShip are identical if relation is symmetrical
                        // NB: owningRelation is null when current resource is the parent
                        if (!sameRelationship(inverseRelationShip, owningRelation)) {
                            Field descriptor = relatedEntity.getFields().get(inverseRelationShip.getReferenceFieldName());
                            // A non-nullable reference cannot be cleared, so old children keep
                            // pointing at this row and only a warning is logged.
                            if (!descriptor.nullable()) {
                                // Delete cascade not supported yet
                                logger.warn("Warning, we can't nullify non nullable field (Delete cascade is not supported yet). Old inverse relationship will remain.");
                            } else {
                                Set<Uri> currentRelatedUris = new HashSet<Uri>();
                                for (MergerResult relatedResult : relatedResources) {
                                    // Gathers every URI the child merges touched, which includes
                                    // rows of other entities such as the stub owner or
                                    // grandchildren.
                                    currentRelatedUris.addAll(relatedResult.allUris());
                                }
                                // Keeps only URIs whose first path segment is the related entity's
                                // name; for example, segments [book, 3] pass for entity book. This
                                // way the NOT IN list holds only child ids.
                                CollectionUtils.filter(currentRelatedUris, new Predicate<Uri>() {
                                    @Override
                                    public boolean evaluate(Uri uri) {
                                        List<String> paths = uri.getPathSegments();
                                        if (paths.size() > 0) {
                                            return paths.get(0).equals(relatedEntity.getName());
                                        }
                                        return false;
                                    }
                                });
                                // Together these select related rows that reference this row's id
                                // but were not among the merged children. For example, with
                                // children 3 and 4 merged under owner 9, every other row whose
                                // reference equals 9 is cleared.
                                Q wasRelatedTo = new Q(inverseRelationShip.getReferenceFieldName(), Q.Comparator.Equals, ContentUris.parseId(mainUri));
                                Q notCurrentlyRelatedTo = Q.inUris("id", (Collection) currentRelatedUris).negate();
                                // UPDATE SET field = NULL WHERE field = this.id && id NOT IN (relationship)
                                Query q = new Query(relatedEntity);
                                Q nullNotCurrent = wasRelatedTo.and(notCurrentlyRelatedTo);
                                q.add(nullNotCurrent);
                                ContentValues nullify = new ContentValues();
                                nullify.putNull(inverseRelationShip.getReferenceFieldName());

                                // Rows whose reference was cleared are reported as updated.
                                Collection<Uri> updatedRelatedUris = q.update(moc, nullify);
                                if (updatedRelatedUris.size() > 0)
                                    updatedUris.addAll(updatedRelatedUris);
                            }
                        }
                    }
                    // This check runs for every to-many relationship once the resource has any
                    // relations, even when none was given for this one, so a many-to-many
                    // relationship on the entity aborts the merge.
                    if (inverseRelationShip.isToManyRelationship()) {
                        throw new RuntimeException(String.format("Many to many relations are not supported: %s/%s <-> %s/%s", entity.getName(), relationshipName, relatedEntity.getName(), inverseRelationShipName));
                    }
                }
            }
        }

        // The nested merges' URIs follow this row's own.
        if (result.insertedUris != null)
            createdUris.addAll(result.insertedUris);
        if (result.updatedUris != null)
            updatedUris.addAll(result.updatedUris);
        if (result.deletedUris != null)
            deletedUris.addAll(result.deletedUris);
        result.insertedUris = createdUris;
        result.updatedUris = updatedUris;
        // The caller reads topLevelsUri: process collects it, and a parent merge parses its id
        // into a reference column.
        result.topLevelsUri = mainUri;
        result.deletedUris = deletedUris;
        return result;
    }

    /**
     * Two relationships match when they are the same object, or when both are non-null with an
     * equal to-many flag, reference field name and related entity name. A null never matches a
     * non-null.
     */
    private static boolean sameRelationship(Relationship r1, Relationship r2) {
        if (r1 == r2)
            return true;
        return !(r1 == null || r2 == null ||
                r1.isToManyRelationship() != r2.isToManyRelationship() ||
                !r1.getReferenceFieldName().equals(r2.getReferenceFieldName()) ||
                !r1.getRelatedEntityName().equals(r2.getRelatedEntityName()));
    }

    /**
     * Helper class to easily scan the results in one call
     *
     */
    private final class MergerResult {
        public Uri topLevelsUri;
        public Collection<Uri> updatedUris;
        public Collection<Uri> insertedUris;
        public Collection<Uri> deletedUris;

        /**
         * Appends the other result's lists onto this one's. A list is copied into a new ArrayList
         * when this side is still null, so two results never share a list; null lists on the other
         * side are skipped.
         */
        public MergerResult addAll(MergerResult other) {
            if (other.updatedUris != null) {
                if (updatedUris == null) {
                    updatedUris = new ArrayList<Uri>(other.updatedUris);
                } else {
                    updatedUris.addAll(other.updatedUris);
                }
            }
            if (other.insertedUris != null) {
                if (insertedUris == null) {
                    insertedUris = new ArrayList<Uri>(other.insertedUris);
                } else {
                    insertedUris.addAll(other.insertedUris);
                }
            }
            if (other.deletedUris != null) {
                if (deletedUris == null) {
                    deletedUris = new ArrayList<Uri>(other.deletedUris);
                } else {
                    deletedUris.addAll(other.deletedUris);
                }
            }

            return this;
        }

        /**
         * Note: the main uri is the first item in the list,
         * but you cannot guarantee for the following items.
         */
        public List<Uri> allUris() {
            // Counts all four sources first so the list is sized exactly.
            int size = topLevelsUri != null ? 1 : 0;
            if (deletedUris != null)
                size += deletedUris.size();
            if (insertedUris != null)
                size += insertedUris.size();
            if (updatedUris != null)
                size += updatedUris.size();
            List<Uri> uris = new ArrayList<Uri>(size);
            if (topLevelsUri != null)
                uris.add(topLevelsUri);
            if (deletedUris != null)
                uris.addAll(deletedUris);
            if (insertedUris != null)
                uris.addAll(insertedUris);
            if (updatedUris != null)
                uris.addAll(updatedUris);

            return uris;
        }

    }

}
