package com.selvara.orm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selvara.forms.forms.ValidationException;
import com.selvara.orm.fields.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Container class for interacting with managed objects.
 * Manages object lifecycle (insert, delete) and an up-to-date object cache.
 * Each thread must use their own managed object context.
 */
public final class ManagedObjectContext implements PersistentStoreCoordinator.Observer {

    private final PersistentStoreCoordinator persistentStoreCoordinator;

    /**
     * Retrieve the {@link PersistentStoreCoordinator} registered with this context.
     */
    public PersistentStoreCoordinator getPersistentStoreCoordinator() {
        return this.persistentStoreCoordinator;
    }

    private final Map<String, Object> extras;

    private static final List<Uri> EMPTY_URI_LIST = Collections.unmodifiableList(new ArrayList<Uri>());

    private final static boolean statEnabled = false;

    /**
     * Counted only by getObject and the per-uri path of getObjects(Collection); read by stats().
     */
    private int cacheHit = 0;
    private int cacheMiss = 0;


    /**
     * Maps object uris to managed objects.
     * All objects registered with the context are guaranteed to be up to date. Stall
     * objects get either deleted if they are deleted in database, or updated.
     */
    private Map<Uri, ManagedObject> managedObjects = null;

    /**
     * Creates a new ManagedObjectContext with given {@body persistentStoreCoordinator}.
     */
    public ManagedObjectContext(PersistentStoreCoordinator persistentStoreCoordinator) {
        this.extras = new HashMap<String, Object>();

        this.persistentStoreCoordinator = persistentStoreCoordinator;
        this.managedObjects = new HashMap<Uri, ManagedObject>();
        // Registration creates a Handler on the calling thread, so changes from other threads are
        // delivered to the thread that built this context. That thread needs a Looper.
        this.persistentStoreCoordinator.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // The coordinator holds this context only through a weak reference, so collection is
        // possible while registered. This drops the registration entry.
        this.persistentStoreCoordinator.unregister(this);
        super.finalize();
    }

    private void cache(ManagedObject object) {
        final Uri uri = object.getUri();
        // Keyed by uri, so a later object for the same uri replaces the earlier one.
        this.managedObjects.put(uri, object);
    }

    /**
     * Returns object with specified row id. Returns null if no such object in database.
     */
    public <T extends ManagedObject> T getObject(Uri uri) {
        ManagedObject object = this.managedObjects.get(uri);

        if (object != null) {
            this.cacheHit++;
        } else {
            this.cacheMiss++;
        }

        if (object == null) {
            // not cached: fetch it from the store
            String entityName = uri.getPathSegments().get(0);
            // getEntity throws for an unknown entity name, so a bad uri raises instead of
            // returning null.
            object = new QuerySet<ManagedObject>(this, this.persistentStoreCoordinator.getEntity(entityName)).get(ContentUris.parseId(uri));
            if (object != null) {
                // Only found objects are cached, so a uri with no row is queried again on every
                // call.
                this.cache(object);
            }
        }

        // Unchecked cast: a type mismatch surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) object;
    }

    public QuerySet<ManagedObject> getObjects(Entity entity) {
        return new QuerySet<ManagedObject>(this, entity);
    }

    public QuerySet<ManagedObject> getObjects(String entityName) {
        Entity entity = this.persistentStoreCoordinator.getEntity(entityName);
        if (entity == null) {
            throw new RuntimeException("Entity not found for \"" + entityName + "\"");
        }
        return new QuerySet<ManagedObject>(this, entity);
    }


    /**
     * Retrieves objects with specified row ids and type.
     * This method may perform up to n queries where n is the number of uri in {@body uris}
     */
    public <T extends ManagedObject> List<T> getObjects(final List<Uri> uriCollection, final Class<T> klass) {
        if (uriCollection == null || uriCollection.isEmpty()) {
            // Raw immutable empty list, matching the unmodifiable list returned otherwise.
            return Collections.EMPTY_LIST;
        } else {
            // sort the fetched objects in the order of the requested uris
            ArrayList<T> objects = new ArrayList<T>((Collection<T>) (Collection) getObjects(uriCollection));
            // If a uri appears twice, its later position wins: for [a, b, a], a maps to 2.
            final Map<Uri, Integer> indices = new HashMap<Uri, Integer>(uriCollection.size()) {{
                int i = 0;
                for (Uri uri: uriCollection) {
                    put(uri, i++);
                }
            }};

            Collections.sort(objects, new Comparator<T>() {
                @Override
                public int compare(T obj1, T obj2) {
                    Uri uri1 = obj1 == null ? null : obj1.getUri();
                    Uri uri2 = obj2 == null ? null : obj2.getUri();
                    if (uri1 == uri2) {
                        return 0;
                    } else if (uri1 == null) {
                        return 1;
                    } else if (uri2 == null) {
                        return -1;
                    } else {
                        // Indices lie between 0 and size - 1, so this subtraction cannot overflow.
                        return indices.get(obj1.getUri()) - indices.get(obj2.getUri());
                    }
                }
            });

            return Collections.unmodifiableList(objects);

        }
    }

    /**
     * Retrieves objects with specified row ids and type.
     * This method may perform up to n queries where n is the number of uri in {@body uris}
     */
    public <T extends ManagedObject> Collection<T> getObjects(Collection<Uri> uris, Class<T> klass) {
        // Unchecked cast: elements are not checked against klass.
        return (Collection<T>) (Collection) getObjects(uris);
    }

    /**
     * Retrieves objects with specified row ids.
     * This method may perform up to n queries where n is the number of uri in {@body uris}
     */
    public Collection<ManagedObject> getObjects(Collection<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        Collection<ManagedObject> objects = new ArrayList<ManagedObject>(uris.size());

        // If at most one uri is uncached, per-uri lookups cost at most one query. Otherwise one IN
        // query per entity is issued. For example, 10 uris with 3 uncached across 2 entities give
        // 2 queries, and these also refetch the cached ones. The scan stops at the second miss.
        boolean doPerformAsManyQueriesAsRequestedObjects;
        {
            int numberUnCached = 0;
            for (Uri uri : uris) {
                if (this.managedObjects.get(uri) == null) {
                    numberUnCached++;
                }
                if (numberUnCached > 1) {
                    break;
                }
            }

            doPerformAsManyQueriesAsRequestedObjects = (numberUnCached <= 1);
        }

        if (doPerformAsManyQueriesAsRequestedObjects) {
            // One QuerySet per entity name, reused for every uri of that entity.
            Map<String, QuerySet<ManagedObject>> queries = new HashMap<String, QuerySet<ManagedObject>>();

            for (Uri uri : uris) {
                ManagedObject object = managedObjects.get(uri);
                if (object != null) {
                    this.cacheHit++;
                } else {
                    this.cacheMiss++;
                }

                if (object == null) {
                    String entityName = uri.getPathSegments().get(0);
                    QuerySet<ManagedObject> query;

                    if (queries.containsKey(entityName)) {
                        query = queries.get(entityName);
                    } else {
                        query = new QuerySet<ManagedObject>(this, this.persistentStoreCoordinator.getEntity(entityName));
                        queries.put(entityName, query);
                    }
                    object = query.get(ContentUris.parseId(uri));
                    if (object != null) {
                        this.cache(object);
                    }
                }
                // Missing rows are skipped, so the result may hold fewer objects than uris.
                if (object != null) {
                    objects.add(object);
                }
            }
        } else {
            // Batch path: hit and miss counters are not updated here.
            Map<String, List<Long>> recordIdsForEntity = new HashMap<String, List<Long>>();
            // A set, so a row matched by several uris is held once.
            Set<ManagedObject> queryObjects = new HashSet<ManagedObject>(uris.size());
            for (Uri uri : uris) {
                String entityName = uri.getPathSegments().get(0);
                List<Long> recordIds = recordIdsForEntity.get(entityName);
                if (recordIds == null) {
                    recordIds = new ArrayList<Long>();
                    recordIdsForEntity.put(entityName, recordIds);
                }
                recordIds.add(ContentUris.parseId(uri));
            }
            for (Map.Entry<String, List<Long>> entry : recordIdsForEntity.entrySet()) {
                String entityName = entry.getKey();
                List<Long> recordIds = entry.getValue();
                queryObjects.addAll(getObjects(entityName).filter(new Q("id", Q.IN, recordIds)).result());
            }
            // Restores the order of uris. A duplicated uri yields the same object twice, and an
            // unmatched uri yields nothing. Cost is uris times fetched objects.
            for (Uri uri : uris) {
                for (ManagedObject o : queryObjects) {
                    if (o.getUri().equals(uri)) {
                        objects.add(o);
                        break;
                    }
                }
            }
        }

        return objects;
    }



    /**
     * Performs object insertion. Use if you already have your row values as ContentValues.
     */
    public <T extends ManagedObject> T insertObject(Entity entity, ContentValues values) {
        // Re-read through getObject, so the caller gets the cached instance for the new uri.
        final Uri uri = new Query(entity).insert(this, values);
        return getObject(uri);
    }


    public Collection<ManagedObject> insertObjects(Entity entity, ContentValues[] values) {
        return insertObjects(entity, values, ManagedObject.class);
    }

    public <T extends ManagedObject> Collection<T> insertObjects(Entity entity, ContentValues[] values, Class<T> klass) {
        final Collection<Uri> uris = new Query(entity).insert(this, values);
        return getObjects(uris, klass);
    }

    /**
     * Performs object insertion. Use if you already have your row values as ContentValues.
     */
    public <T extends ManagedObject> T insertObject(String entityName, ContentValues values) {
        return insertObject(this.persistentStoreCoordinator.getEntity(entityName), values);
    }

    /**
     * Performs insertion of a new object with attributes defined by {@body fieldValues}
     */
    public <T extends ManagedObject> T insertObject(Entity entity, Map<String, Object> fieldValues) throws ValidationException {
        final ContentValues cv = new ContentValues();
        // Only the entity's own fields are written. Keys in fieldValues that name no field are
        // ignored. A key mapped to null is still converted by its field.
        for (Map.Entry<String, Field> entry : entity.getFields().entrySet()) {
            final Field field = entry.getValue();
            if (fieldValues.containsKey(entry.getKey())) {
                final Object value = fieldValues.get(entry.getKey());
                field.toDatabase(value).putIn(cv, entry.getKey());
            }
            // TODO: handle relation ships
        }
        return insertObject(entity, cv);
    }

    /**
     * Performs insertion of a new object with attributes define by {@body values}
     */
    public <T extends ManagedObject> T insertObject(String entityName, Map<String, Object> values) throws ValidationException {
        return insertObject(this.persistentStoreCoordinator.getEntity(entityName), values);
    }






    /* package */ void updateObject(ManagedObject object) {
        Entity entity = object.getEntity();
        // Writes every value of the object to its row; the cache entry stays the same instance.
        new QuerySet<ManagedObject>(this, entity).filter("id", object.getId()).update(object.getValues());
    }

    /* package */ void refreshObject(ManagedObject object) {
        Entity entity = object.getEntity();
        // The result is discarded; the fetch is done to reload the cached object's values.
        new QuerySet<ManagedObject>(this, entity).filter("id", object.getId()).result();
    }



    /**
     * Removes that object from the cache, detaches it and deletes it from the store.
     */
    public void deleteObject(ManagedObject object) {
        final Uri uri = object.getUri();
        // Uncached and detached before the store delete, so the resulting change dispatch finds
        // nothing left to detach for this uri.
        this.managedObjects.remove(uri);
        object.detach();

        Entity entity = object.getEntity();
        new QuerySet<ManagedObject>(this, entity).filter("id", object.getId()).delete();
    }



    @Override
    public void onDestroy() {
        this.persistentStoreCoordinator.unregister(this);
    }

    @Override
    public void dispatchChanges(final PersistentStoreChanges changes) {
        // deletes
        if (changes.getDeleted() != null) {
            // Deletes are applied first. A uri reported both deleted and updated is out of the
            // cache before updates are grouped, so it is not refetched.
            for (Uri deletedRecord : changes.getDeleted()) {
                ManagedObject objectToDelete = managedObjects.get(deletedRecord);
                if (objectToDelete != null) {
                    managedObjects.remove(deletedRecord);
                    objectToDelete.detach();
                }
            }
        }

        // updates
        if (changes.getUpdated() != null) {
            // group the ids of cached objects that were updated by entity
            Map<Entity, Collection<Long>> recordsForEntities = new HashMap<Entity, Collection<Long>>();
            // Only cached objects are refreshed. Uncached updated uris, and all inserted uris, are
            // ignored.
            for (Uri updatedRecord: changes.getUpdated()) {
                ManagedObject objectToUpdate = managedObjects.get(updatedRecord);
                if (objectToUpdate != null) {
                    Collection<Long> records = recordsForEntities.get(objectToUpdate.getEntity());
                    if (records == null) {
                        records = new ArrayList<Long>();
                        recordsForEntities.put(objectToUpdate.getEntity(), records);
                    }
                    records.add(objectToUpdate.getId());
                }
            }

            for (Map.Entry<Entity, Collection<Long>> entry : recordsForEntities.entrySet()) {
                // fetching refreshes the values of the cached objects
                new QuerySet<ManagedObject>(this, entry.getKey()).filter(new Q("id", Q.IN, entry.getValue())).result();
            }
        }
    }

    /**
     * Returns a summary of the cache statistics.
     */
    public String stats() {
        // Example: 3 hits and 1 miss give 4 requests and 75.00 %. With no requests the ratio is 0
        // instead of a division by zero.
        final int accessCount = this.cacheHit + this.cacheMiss;
        final float cacheHitPercentage = accessCount > 0 ? (float)this.cacheHit / (float)accessCount : 0.0f;
        // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale.
        return String.format(Locale.ENGLISH, "ManagedObjectContext: %d cache requests, %.2f %% cache hit ratio", accessCount, cacheHitPercentage * 100.0f);
    }

    /**
     * Each uri maps to one instance per context: a cached object is reused and refreshed from the
     * cursor. New instances need a constructor taking (ManagedObjectContext, Uri).
     */
    ManagedObject getOrCreateManagedObject(Entity entity, Cursor cursor, long id) {
        Uri uri = getPersistentStoreCoordinator().getUri(entity, id);
        ManagedObject object = this.managedObjects.get(uri);
        if (object == null) {
            try {
                object = entity.getImplementation().getConstructor(ManagedObjectContext.class, Uri.class).newInstance(this, uri);
            } catch (Exception e) {
                throw new RuntimeException(String.format("Unable to find a suitable constructor for entity %s (implementing class is %s) ", entity.getName(), entity.getImplementation()), e);
            }
            object.refreshValues(cursor);
            object.awakeFromFetch();
            // Cleared after awakeFromFetch, so values set while loading do not leave a fresh
            // object with changes.
            object.setHasChanges(false);
            this.cache(object);
        } else {
            // A cached object is only refreshed. awakeFromFetch is not repeated and its change
            // flag is left as is.
            object.refreshValues(cursor);
        }
        return object;
    }


    public void processPendingChanges() {
        // Runs change dispatches already queued for this context. It must be called on the thread
        // that created the context.
        this.persistentStoreCoordinator.processPendingChanges(this);
    }

    public Map<String, Object> getExtras() {
        // A read-only view that follows later putExtra and removeExtra calls.
        return Collections.unmodifiableMap(this.extras);
    }

    public void putExtra(String key, Object object) {
        this.extras.put(key, object);
    }

    public void removeExtra(String key) {
        this.extras.remove(key);
    }

}
