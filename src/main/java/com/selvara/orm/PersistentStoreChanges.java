/*
 * Carries the record uris that one store transaction updated, inserted and deleted, each as a
 * collection that may be null when that kind is absent. A transaction closure returns one of
 * these; the coordinator calls canonical() and hasChanges() to decide whether to notify observers,
 * which then read the three getters.
 */
package com.selvara.orm;

import android.net.Uri;

import java.util.Collection;

public class PersistentStoreChanges {

    /**
     * Shared instance with all three collections null, so its hasChanges() returns false.
     */
    private static final PersistentStoreChanges NO_CHANGES = new PersistentStoreChanges(null, null, null);

    private final Collection<Uri> updated;
    private final Collection<Uri> inserted;
    private final Collection<Uri> deleted;

    public PersistentStoreChanges(Collection<Uri> updated, Collection<Uri> inserted, Collection<Uri> deleted) {
        this.updated = updated;
        this.inserted = inserted;
        this.deleted = deleted;
    }

    /**
     * Each factory leaves the other two kinds null, and readers check for null before iterating.
     */
    public static PersistentStoreChanges withDeleted(Collection<Uri> deleted) {
        return new PersistentStoreChanges(null, null, deleted);
    }

    public static PersistentStoreChanges withUpdated(Collection<Uri> updated) {
        return new PersistentStoreChanges(updated, null, null);
    }

    public static PersistentStoreChanges withInserted(Collection<Uri> inserted) {
        return new PersistentStoreChanges(null, inserted, null);
    }

    public static PersistentStoreChanges withoutChanges() {
        return NO_CHANGES;
    }

    public Collection<Uri> getUpdated() {
        return this.updated;
    }

    public Collection<Uri> getInserted() {
        return this.inserted;
    }

    public Collection<Uri> getDeleted() {
        return this.deleted;
    }

    /**
     * Null collections count as zero; for example two updated uris with the others null gives 2,
     * so true, while empty collections give false.
     */
    public final boolean hasChanges() {
        int nbChanges = 0;
        if (updated != null) {
            nbChanges += updated.size();
        }
        if (inserted != null) {
            nbChanges += inserted.size();
        }
        if (deleted != null) {
            nbChanges += deleted.size();
        }
        return nbChanges > 0;
    }

    /**
     * Builds a new instance over the same three collection references; nothing is merged or
     * copied.
     */
    public PersistentStoreChanges canonical() {
        return new PersistentStoreChanges(updated, inserted, deleted);
    }

    @Override
    public String toString() {
        int nbUpdate = updated == null ? 0 : updated.size();
        int nbDelete = deleted == null ? 0 : deleted.size();
        int nbInsert = inserted == null ? 0 : inserted.size();
        return String.format("%d updates, %d inserts, %d deletes", nbUpdate, nbInsert, nbDelete);
    }

}
