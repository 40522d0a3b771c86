package com.selvara.orm;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.selvara.orm.sqlite.ORMSQLiteMigrator;
import com.selvara.orm.sqlite.ORMSQLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent store coordinator is responsible for synchronization between all working contexts using the same
 * data source.
 */
public class PersistentStoreCoordinator {

    private final Context context;

    private final Set<DataModel> dataModels;

    private SQLiteOpenHelper openHelper;

    private final Map<String, Uri> uriForEntityName = new HashMap<String, Uri>();

    private String persistentStoreName;
    // The persistent store name that allows the access to the shared data.

    private int persistentStoreVersion;
    // The version of the database Schema
    private int name;
    // It is the unique name used for singleton;

    private static Map<Pair<Context, Integer>, PersistentStoreCoordinator> instances = new HashMap<Pair<Context, Integer>, PersistentStoreCoordinator>();
    // It is the map of the existing singleton

    private ORMSQLiteMigrator migrator;
    // The migrator that should handles the database migrations

    /**
     * Hack - this is a map that maintains 1 database for each opened store.
     * Sometime 2 PCP can have the same persistentStoreName,
     * beware for data loss
     */
    private static final Map<String, SQLiteOpenHelper> openHelperRegistry = new HashMap<String, SQLiteOpenHelper>();

    /**
     * Creates a new instance of PersistentStoreCoordinator.
     *
     * @param context is the context.
     * @param name is the singleton name.
     */
    public PersistentStoreCoordinator(Context context, int name) {
        this.context = context;
        this.dataModels = new HashSet<DataModel>();
        this.persistentStoreName = null;
        this.persistentStoreVersion = 1;
        this.name = name;
    }

    /**
     * Return the singleton identified by the name and context (instances can be shared between components).
     * Be careful to call destroy() after use this object
     *
     * @param context is the context.
     * @param name is the singleton name.
     */
    synchronized public static PersistentStoreCoordinator with(Context context, int name) {
        Pair<Context, Integer> key = new Pair<Context, Integer>(context, name);
        PersistentStoreCoordinator coordinator = instances.get(key);
        if (coordinator == null) {
            coordinator = new PersistentStoreCoordinator(context, name);
            instances.put(key, coordinator);
        }
        return coordinator;
    }

    /**
     * Called when the object isn't used anymore. Removes it from the shared instances;
     * throws if it is not registered there.
     */
    public void destroy() {
        // Locks the class, the same monitor as the static synchronized with().
        synchronized (PersistentStoreCoordinator.class) {
            Pair<Context, Integer> key = new Pair<Context, Integer>(this.context, this.name);
            if (instances.containsKey(key)) {
                instances.remove(key);
            }
            else {
                // A second destroy, or one on a coordinator not made by with(), throws.
                throw new RuntimeException(String.format("can't find a valid instance for %s", key));
            }
        }
    }

    /**
     * Add a data model identified by it's name to the PersistentStoreCoordinator.
     * @param dataModelName is the data model name.
     * @return PersistentStoreCoordinator instance.
     */
    public PersistentStoreCoordinator addDataModel(String dataModelName) {
        return this.addDataModel(DataModelManager.getInstance().getDataModel(dataModelName, this.context));
    }

    /**
     * Add a data model to the PersistentStoreCoordinator.
     * @param dataModel is the data model.
     * @return PersistentStoreCoordinator instance.
     */
    public PersistentStoreCoordinator addDataModel(DataModel dataModel) {
        // Re-adding a known model is a no-op, even after the database is opened.
        if (this.dataModels.contains(dataModel)) {
            return this;
        }
        // The open helper is built from dataModels on first use, so later additions would never
        // reach it.
        if (this.openHelper != null) {
            throw new IllegalStateException("Can't add data models after database has been opened");
        }
        this.dataModels.add(dataModel);
        return this;
    }

    /**
     * Set the persistent store name. This is the name of the database.
     * PersistentStoreCoordinators with the same store name share the same open helper.
     *
     * @param persistentStoreName is the persistent store name.
     *
     * @return this object.
     */
    public PersistentStoreCoordinator setPersistentStoreName(String persistentStoreName) {
        // The reference check covers null == null, and equals covers the same name held in
        // different strings.
        if (this.persistentStoreName == persistentStoreName) {
            return this;
        } else if (this.persistentStoreName != null && this.persistentStoreName.equals(persistentStoreName)) {
            return this;
        }
        if (this.openHelper != null) {
            throw new IllegalStateException("Can't change store name after database has been opened");
        }
        this.persistentStoreName = persistentStoreName;
        return this;
    }


    /**
     * Set the database version. An onUpgrade call is forced when incrementing this value.
     *
     * @param newVersion the new database version number.
     * @return this object.
     */
    public PersistentStoreCoordinator setPersistentStoreVersion(int newVersion) {
        // Setting the current version returns early, so it is allowed even after opening.
        if (this.persistentStoreVersion == newVersion) {
            return this;
        }
        if (this.openHelper != null) {
            throw new IllegalStateException("Can't change version number after database has been opened");
        }
        this.persistentStoreVersion = newVersion;
        return this;
    }

    /**
     * Provides an ORMSQLiteMigrator migrator to upgrade the database when needed.
     *
     * @param migrator is the ORMSQLiteMigrator to use when migrating the database
     * @return this persistent store coordinator
     */
    public PersistentStoreCoordinator setMigrator(ORMSQLiteMigrator migrator) {
        if (this.openHelper != null) {
            throw new IllegalStateException("Can't change the database migrator after database has been opened");
        }
        this.migrator = migrator;
        return this;
    }

    /**
     * Lazy open. Coordinators sharing a store name share one helper, and the first one's models,
     * version and migrator are the ones used. A null name is never registered, so each such
     * coordinator gets its own helper.
     */
    private SQLiteOpenHelper getOpenHelper() {
        synchronized (this) {
            if (this.openHelper == null) {
                synchronized (openHelperRegistry) {
                    if (this.persistentStoreName != null) {
                        this.openHelper = openHelperRegistry.get(this.persistentStoreName);
                    }
                    if (this.openHelper == null) {
                        this.openHelper = new ORMSQLiteOpenHelper(this.context,
                                this.persistentStoreName,
                                null,
                                this.persistentStoreVersion,
                                this.dataModels,
                                this.migrator);
                        if (this.persistentStoreName != null) {
                            openHelperRegistry.put(this.persistentStoreName, this.openHelper);
                        }
                    }
                }
            }
        }
        return this.openHelper;
    }

    /**
     * Retrieve an instance of {@link com.selvara.orm.Entity}. Entity is searched from registered {@link DataModel}s.
     * A {@link RuntimeException} will be thrown if unable to find the entity with given name.
     */
    public Entity getEntity(String entityName) {
        Entity entity = null;
        // The first data model defining the name wins. HashSet iteration order is unspecified if
        // several define it.
        for (DataModel dataModel : this.dataModels) {
            entity = dataModel.getEntity(entityName);
            if (entity != null) {
                break;
            }
        }
        if (entity == null) {
            throw new RuntimeException(String.format("Can't find entity named %s", entityName));
        }
        return entity;
    }

    /**
     * Retrieve an instance of {@link com.selvara.orm.Entity}. Entity is searched from registered {@link DataModel}s.
     * A {@link RuntimeException} will be thrown if unable to find the entity with given implementation.
     */
    public Entity getEntity(Class<? extends ManagedObject> implementation) {
        Entity entity = null;
        for (DataModel dataModel : this.dataModels) {
            entity = dataModel.getEntity(implementation);
            if (entity != null) {
                break;
            }
        }
        if (entity == null) {
            throw new RuntimeException(String.format("Can't find entity for class %s", implementation));
        }
        return entity;
    }

    protected Uri getUri(Entity entity) {
        Uri uri = this.uriForEntityName.get(entity.getName());
        if (uri == null) {
            // A relative path uri holding only the entity name, built once per name.
            uri = new Uri.Builder().path(entity.getName()).build();
            this.uriForEntityName.put(entity.getName(), uri);
        }
        return uri;
    }

    public Uri getUri(String entityName, long id) {
        // Example: ("Person", 42) gives Person/42, which ManagedObjectContext splits back into
        // name and id.
        return ContentUris.withAppendedId(getUri(this.getEntity(entityName)), id);
    }

    public Uri getUri(Entity entity, long id) {
        return ContentUris.withAppendedId(getUri(entity), id);
    }

    /**
     * Retrieve the full list of registered entities.
     */
    public Collection<Entity> entities() {
        final ArrayList<Entity> list = new ArrayList<Entity>();
        for (DataModel dataModel : this.dataModels) {
            list.addAll(dataModel.getRegisteredEntities());
        }
        return list;
    }

    /**
     * Use closure in a context executed within a transaction.
     */
    public void withTransaction(Closure closure) {
        withTransaction(this.getOpenHelper().getWritableDatabase(), closure);
    }

    /**
     * Use read only closure in a context executed within a transaction.
     * Will use a readonly access to the database; the closure should return
     * {@link PersistentStoreChanges#withoutChanges()}
     */
    public void withReadonlyTransaction(Closure closure) {
        withTransaction(this.getOpenHelper().getReadableDatabase(), closure);
    }

    private void withTransaction(SQLiteDatabase db, Closure closure) {
        final PersistentStoreChanges changes;
        db.beginTransaction();
        try {
            changes = closure.run(db);

            // Thrown inside the try, so endTransaction runs without setTransactionSuccessful and
            // the transaction is rolled back.
            if (changes == null) {
                throw new RuntimeException("closure must return on non null changes. Use PersistentStoreChanges.withoutChanges() to indicate no changes occured");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified only after endTransaction, outside the transaction. Nothing is
        // sent when there are no changes.
        final PersistentStoreChanges canonicalChanges = changes.canonical();
        if (canonicalChanges.hasChanges()) {
            // notify live observers on their own thread, drop the dead ones
            final ArrayList<Pair<WeakReference<Observer>, Handler>> garbageCandidates = new ArrayList<Pair<WeakReference<Observer>, Handler>>();
            for (final Pair<WeakReference<Observer>, Handler> handlerPair: observers) {
                final Observer observer = handlerPair.first.get();
                final Handler handler = handlerPair.second;
                // Observers that were collected, or whose looper thread has ended, are removed
                // instead of notified.
                if (observer != null && handler.getLooper().getThread().isAlive()) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            observer.dispatchChanges(canonicalChanges);
                        }
                    };
                    // On the caller's own thread the dispatch runs at once, so the cache is
                    // updated before this method returns. Elsewhere it is posted with this
                    // coordinator as token, so unregister can remove it.
                    if (handler.getLooper().getThread().equals(Thread.currentThread())) {
                        runnable.run();
                    } else {
                        handler.postAtTime(runnable, this, SystemClock.uptimeMillis());
                    }
                } else {
                    garbageCandidates.add(handlerPair);
                }
            }
            // CopyOnWriteArrayList lets other threads register or unregister during the loop. Dead
            // entries are removed after it.
            observers.removeAll(garbageCandidates);

        }

    }

    /**
     * Thrown only to leave the nested Looper.loop in processPendingChanges.
     */
    private static class LooperInterruptException extends RuntimeException {}

    interface Observer {
        void dispatchChanges(PersistentStoreChanges changes);
        void onDestroy();
    }

    /**
     * Weak references, so registration alone does not keep a context alive.
     */
    private final List<Pair<WeakReference<Observer>, Handler>> observers = new CopyOnWriteArrayList<Pair<WeakReference<Observer>, Handler>>();

    void register(ManagedObjectContext managedObjectContext) {
        final WeakReference<Observer> weakReference = new WeakReference<Observer>(managedObjectContext);
        // new Handler() binds to the calling thread's Looper, which must exist.
        observers.add(new Pair<WeakReference<Observer>, Handler>(weakReference, new Handler()));
    }

    void unregister(ManagedObjectContext managedObjectContext) {
        Pair<WeakReference<Observer>, Handler> itPair = null;
        for (Pair<WeakReference<Observer>, Handler> pair: observers) {
            if (pair.first.get() == managedObjectContext) {
                itPair = pair;
                // Only this context's pending dispatches are removed; the others still get theirs.
                pair.second.removeCallbacksAndMessages(this);
            }
        }
        if (itPair != null) {
            observers.remove(itPair);
        }
    }

    /**
     * Drains the context's queue. A throwing runnable is posted at its end and the loop is run:
     * everything queued before it executes, then the exception ends the loop.
     */
    void processPendingChanges(ManagedObjectContext context) {
        Handler handler = null;
        for (Pair<WeakReference<Observer>, Handler> pair: observers) {
            // If the same context is registered more than once, the last entry's handler is used.
            if (pair.first.get() == context) {
                handler = pair.second;
            }
        }
        if (handler != null) {
            if (Looper.myLooper() != handler.getLooper()) {
                throw new RuntimeException("Call process pending changes from your own thread, you stupid!");
            }
            boolean added = handler.post(new Runnable() {
                @Override
                public void run() {
                    throw new LooperInterruptException();
                }
            });
            // post returns false when the looper is quitting. Looping is then skipped.
            if (added) {
                try {
                    Looper.loop();
                } catch (LooperInterruptException e) {}
            }
        }
    }

    /**
     * Just an interface for injecting query calls.
     * Use {@link #run(android.database.sqlite.SQLiteDatabase)} method for injecting SQL.
     * Return the yielded object.
     */
    public interface Closure {
        PersistentStoreChanges run(SQLiteDatabase db);
    }

    /**
     * Just a debug class observer
     */
    @SuppressWarnings("unused")
    private class LoggerObserver implements Observer {
        @Override
        public void dispatchChanges(PersistentStoreChanges changes) {
            logger.debug(changes.toString());
            logger.debug(String.format("inserted: %s", changes.getInserted()));
            logger.debug(String.format("deleted: %s", changes.getDeleted()));
            logger.debug(String.format("updated: %s", changes.getUpdated()));
        }

        @Override
        public void onDestroy() {
            logger.debug("destroyed");
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(PersistentStoreCoordinator.class);

    /**
     * retrieve the Persistent Store Coordinator Context
     * @return the registered context object
     */
    public Context getContext() {
        return this.context;
    }
}
