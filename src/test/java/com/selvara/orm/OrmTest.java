package com.selvara.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obdalia.remote.AppTestCase;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.model.IMRemoteORMSQLiteMigrator;
import com.obdalia.remote.core.model.Panel;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.service.worker.DelegationMapper;
import com.obdalia.remote.core.service.worker.PanelMapper;
import com.selvara.rest2.orm.merger.ORMMergerStage;
import com.selvara.rest2.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.mapper.BasicMapperStage;
import com.selvara.rest2.resourceprocessor.parser.DefaultParserStage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The app's data model in a store built as IMADocument builds it. */
public class OrmTest extends AppTestCase {

    /**
     * Only the store name and the version vary between callers; the model name, the resource id
     * and the migrator stay the same. Opening "migrated" first at version 1 and later at 4 is what
     * drives the migration test.
     */
    private PersistentStoreCoordinator store(String name, int version) {
        return new PersistentStoreCoordinator(app, R.string.database_identifier).addDataModel("imaremote")
                .setPersistentStoreVersion(version).setPersistentStoreName(name).setMigrator(new IMRemoteORMSQLiteMigrator());
    }

    /**
     * The list is filled from inside the closure and returned afterwards, so callers rely on
     * withReadonlyTransaction having run the closure before it returns. The closure only reads, so
     * it reports withoutChanges.
     */
    private static List<String> columns(PersistentStoreCoordinator psc, final String table) {
        final List<String> columns = new ArrayList<>();
        psc.withReadonlyTransaction(new PersistentStoreCoordinator.Closure() {
            @Override
            public PersistentStoreChanges run(SQLiteDatabase db) {
                // The table name goes straight into the SQL text, so only the fixed names used in
                // these tests are passed.
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                    while (cursor.moveToNext()) {
                        columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    }
                }
                return PersistentStoreChanges.withoutChanges();
            }
        });
        return columns;
    }

    /** Rebuilds a table without some of its columns, in a way that any SQLite version takes. */
    private static void withoutColumns(SQLiteDatabase db, String table, List<String> dropped) {
        // Kept columns are gathered in table_info order, so the rebuilt table lists them in their
        // former order. For example, if a table has pk, a and b and b is dropped, the copy is made
        // from "SELECT pk, a FROM t".
        List<String> kept = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (!dropped.contains(column)) {
                    kept.add(column);
                }
            }
        }
        // CREATE TABLE ... AS SELECT copies the rows and the column names but no primary key, NOT
        // NULL or default. The copy is then renamed to the original name, which leaves old_ free
        // for a later call on the same table.
        db.execSQL("CREATE TABLE old_" + table + " AS SELECT " + String.join(", ", kept) + " FROM " + table);
        db.execSQL("DROP TABLE " + table);
        db.execSQL("ALTER TABLE old_" + table + " RENAME TO " + table);
    }

    /**
     * pk is set to localOrder, so the three rows of the first test get the distinct keys 1, 2 and
     * 3. verified is put as a Boolean value.
     */
    private static ContentValues delegation(String token, boolean verified, int localOrder, long userId) {
        ContentValues values = new ContentValues();
        values.put("pk", localOrder);
        values.put("token", token);
        values.put("verified", verified);
        values.put("localOrder", localOrder);
        values.put("userId", userId);
        return values;
    }

    @Test
    public void modelsAreFoundAndStoredWithTheirRelations() {
        // These columns are the ones the migration test removes, so this confirms that version 4
        // has them.
        PersistentStoreCoordinator psc = store("IMARemoteProvider", 4);
        List<String> entities = new ArrayList<>();
        for (Entity entity : psc.entities()) {
            entities.add(entity.getName());
        }
        assertTrue(entities.toString(), entities.containsAll(List.of("User", "Delegation", "Panel")));
        assertTrue(columns(psc, "user").containsAll(List.of("tcuAccepted", "identifier")));
        assertTrue(columns(psc, "panel").contains("brandingLogoUrlString"));

        ManagedObjectContext moc = new ManagedObjectContext(psc);
        ContentValues userValues = new ContentValues();
        userValues.put("firstName", "Jean");
        // The user is inserted first so that its id can be written into each delegation's userId.
        User user = moc.insertObject("User", userValues);
        // The delegations are inserted in the order c, a, b, which matches neither their insertion
        // order nor their localOrder order (a, b, c) as read back.
        Delegation third = moc.insertObject("Delegation", delegation("c", true, 3, user.getId()));
        moc.insertObject("Delegation", delegation("a", false, 1, user.getId()));
        moc.insertObject("Delegation", delegation("b", true, 2, user.getId()));

        List<String> tokens = new ArrayList<>();
        for (Delegation delegation : user.getOrderedDelegations()) {
            tokens.add(delegation.getToken());
        }
        // The expected b, c, a fits verified rows first, each group by ascending localOrder: b
        // (true, 2), c (true, 3), then a (false, 1).
        assertEquals(List.of("b", "c", "a"), tokens);
        assertEquals(user, third.getUser());

        third.setLocalNickname("Maison");
        third.save();
        // A fresh context reads the saved row back, and the test expects the nickname set locally
        // to come out of getNickname.
        Delegation reloaded = new ManagedObjectContext(psc).getObject(third.getUri());
        assertEquals("Maison", reloaded.getNickname());

        // Stored c, a, b: an order set before a limit or a filter is kept.
        QuerySet<Delegation> ordered = new QuerySet<Delegation>(moc, "Delegation").orderBy("localOrder");
        // With ascending localOrder, limit(1) leaves only a, whose localOrder is 1.
        assertEquals("a", ordered.limit(1).result().get(0).getToken());
        // The filter on verified drops a and leaves b, then c. Getting b also requires that the
        // earlier limit(1) did not narrow ordered down to a alone.
        assertEquals("b", ordered.filter("verified", true).result().get(0).getToken());

        third.delete();
        // Once c is deleted, two of the three rows remain. The query for token c then gives null,
        // not an exception.
        assertEquals(2, new QuerySet<Delegation>(moc, "Delegation").result().size());
        // The double-brace HashMap is an anonymous subclass whose initializer puts the lookup key.
        assertNull(new QuerySet<Delegation>(moc, "Delegation").filter("token", "c").get(new HashMap<String, Object>() {{
            put("token", "c");
        }}));
    }

    @Test
    public void queriesReadWhatIsStored() {
        PersistentStoreCoordinator psc = store("IMARemoteProvider", 4);
        ManagedObjectContext moc = new ManagedObjectContext(psc);
        ContentValues panelValues = new ContentValues();
        panelValues.put("pk", 1);
        // A double with seven decimals must come back from values() as an equal Double.
        panelValues.put("latitude", 48.8566101);
        Panel panel = moc.insertObject("Panel", panelValues);
        ContentValues blobValues = new ContentValues();
        blobValues.put("pk", 2);
        // The byte 0xFF, which is above 127, checks that blob equality holds for bytes that are
        // negative in Java.
        blobValues.put("city", new byte[] {0, 1, (byte) 0xFF});
        // This row is inserted through Query directly rather than through the context, and both
        // kinds of row are expected to be visible to later queries.
        new Query(psc.getEntity("Panel")).insert(moc, blobValues);

        Query query = new Query(psc.getEntity("Panel"));
        // The Q on id restricts the query to the first panel, so values() returns a single
        // latitude.
        query.add(new Q("id", Q.EQ, panel.getId()));
        assertEquals(List.of(48.8566101), query.values(moc, "latitude"));
        // The test expects a limit of 0 to mean no rows, not no limit.
        query.setLimit(0);
        assertEquals(0, query.count(moc));
        // The blob matches whether it is given as a primitive byte[] or, in the next assertion, as
        // a boxed Byte[].
        assertEquals(1, new QuerySet<Panel>(moc, "Panel").filter("city", new byte[] {0, 1, (byte) 0xFF}).count());
        assertEquals(1, new QuerySet<Panel>(moc, "Panel").filter(new Q("city", Q.EQ, new Byte[] {0, 1, (byte) 0xFF})).count());

        // The same row read by two contexts is one object.
        Panel again = new ManagedObjectContext(psc).getObject(panel.getUri());
        // The check goes through equals and hashCode in a HashSet rather than through reference
        // identity.
        assertEquals(1, new HashSet<>(List.of(panel, again)).size());
    }

    @Test
    public void aClosedContextLeavesTheOthersTheirPendingChanges() throws Exception {
        PersistentStoreCoordinator psc = store("IMARemoteProvider", 4);
        final ManagedObjectContext screen = new ManagedObjectContext(psc);
        ContentValues userValues = new ContentValues();
        userValues.put("firstName", "Jean");
        User user = screen.insertObject("User", userValues);
        // This context is destroyed before the queue is drained. The assertion at the end checks
        // that doing so does not drop the change queued for screen.
        ManagedObjectContext closed = new ManagedObjectContext(psc);

        // A change made on another thread reaches the main thread's contexts through its queue.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("firstName", "Paul");
                // The update runs on the worker thread against a QuerySet that belongs to screen's
                // context.
                new QuerySet<User>(screen, "User").update(values);
            }
        });
        worker.start();
        // join makes sure the update has been issued before closed is destroyed and before the
        // main looper is idled.
        worker.join();
        closed.onDestroy();
        // Idling the main looper delivers the queued change. Without this step, user would still
        // read Jean.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paul", user.getFirstName());
    }

    @Test
    public void aVersionOneStoreIsMigratedToFour() {
        // Under the name "migrated", this store does not share a file with the IMARemoteProvider
        // stores of the other tests. The assertFalse below shows that the later columns exist
        // until withoutColumns removes them.
        PersistentStoreCoordinator old = store("migrated", 1);
        old.withTransaction(new PersistentStoreCoordinator.Closure() {
            @Override
            public PersistentStoreChanges run(SQLiteDatabase db) {
                // The row is inserted before the rebuild, so it is copied by CREATE TABLE AS and
                // must survive the migration.
                db.execSQL("INSERT INTO user (firstName) VALUES ('Ancien')");
                // Takes the columns that versions 2 to 4 added back out, as version 1 had them.
                withoutColumns(db, "user", List.of("tcuAccepted", "identifier"));
                withoutColumns(db, "panel", List.of("brandingLogoUrlString"));
                return PersistentStoreChanges.withoutChanges();
            }
        });
        assertFalse(columns(old, "user").contains("tcuAccepted"));
        // The stores are closed before the same store name is opened again at version 4.
        closeStores();

        // Opening a version-1 store at version 4 is expected to run the migrator, which adds the
        // removed columns back.
        PersistentStoreCoordinator migrated = store("migrated", 4);
        assertTrue(columns(migrated, "user").containsAll(List.of("tcuAccepted", "identifier")));
        assertTrue(columns(migrated, "panel").contains("brandingLogoUrlString"));
        User user = (User) new ManagedObjectContext(migrated).getObjects("User").result().get(0);
        assertEquals("Ancien", user.getFirstName());
        // A row that predates tcuAccepted is expected to read FALSE rather than null.
        assertEquals(Boolean.FALSE, user.getTcuAccepted());
    }

    /**
     * The payload holds one delegation, pk 7, with its panel, pk 3, nested inside it. The %s is
     * the city, so two merges of this template differ only in that field.
     */
    private static final String DELEGATIONS = "[{\"model\": \"delegations.delegation\", \"pk\": 7, \"fields\": {\"token\": \"t7\", "
            + "\"creation_time\": \"2026-12-01 10:00:00\", \"verified\": true, \"radius\": 100.0, \"panel\": {\"model\": \"panels.panel\", "
            + "\"pk\": 3, \"fields\": {\"owner_first_name\": \"Paul\", \"owner_last_name\": \"Leroy\", \"street_number\": \"12\", "
            + "\"street_name\": \"rue des Lilas\", \"zip_code\": \"75011\", \"city\": \"%s\", \"branding_logo_url\": null, "
            + "\"latitude\": 48.8, \"longitude\": 2.3}}}}]";

    /** Parses, decodes, maps and merges a delegation list the way IMADocument's pipeline does. */
    private static Object merge(PersistentStoreCoordinator psc, String json) throws Exception {
        // The coordinator is put under both a literal key and ORMMergerStage.EXTRAS_PSC, and each
        // stage reads from the same extras map.
        Map<String, Object> extras = new HashMap<>();
        extras.put("com.selvara.BaseORMMapper.EXTRAS_PSC", psc);
        extras.put(ORMMergerStage.EXTRAS_PSC, psc);
        BasicMapperStage mapper = new BasicMapperStage();
        // The mappers are registered under the same names as the payload's "model" values, which
        // is how each nested object finds its mapper.
        mapper.register(new DelegationMapper(), "delegations.delegation");
        mapper.register(new PanelMapper(), "panels.panel");
        // Each stage takes the previous stage's output, from the fetched bytes through parsing,
        // decoding and mapping to the merge.
        Object data = new FetchedData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), null, "application/json", null);
        data = new DefaultParserStage().process(data, extras);
        data = new DefaultDecoderStage().process(data, extras);
        data = mapper.process(data, extras);
        return new ORMMergerStage().process(data, extras);
    }

    @Test
    public void mergingUpdatesRatherThanDuplicatesAndRefreshesOtherContexts() throws Exception {
        PersistentStoreCoordinator psc = store("IMARemoteProvider", 4);
        merge(psc, String.format(DELEGATIONS, "Paris"));
        ManagedObjectContext screen = new ManagedObjectContext(psc);
        Delegation delegation = (Delegation) screen.getObjects("Delegation").result().get(0);
        Panel panel = delegation.getPanel();
        // The address is built from street_number, street_name, zip_code and city. The nickname is
        // the owner's first name followed by the initial of the last name: Paul and Leroy give
        // "Paul L.".
        assertEquals("12 rue des Lilas - 75011 Paris", panel.getFullAddress());
        assertEquals("Paul L.", delegation.getNickname());
        ContentValues userValues = new ContentValues();
        userValues.put("firstName", "Jean");
        User user = screen.insertObject("User", userValues);
        // The user is linked only locally, since the payload carries no user.
        delegation.setRelatedObject("user", user);
        delegation.save();

        // The second merge has the same pks, 7 and 3, so it must update the stored rows instead of
        // adding new ones.
        merge(psc, String.format(DELEGATIONS, "Lyon"));
        // The main looper is idled so that the change the merge reports reaches screen's objects.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's panel is refreshed by the changes the merge reports, before any new query.
        assertEquals("Lyon", panel.getCity());
        assertEquals(1, screen.getObjects("Delegation").result().size());
        assertEquals(1, screen.getObjects("Panel").result().size());
        // The payload gives no user: the stored one stays.
        assertEquals(user, new ManagedObjectContext(psc).<Delegation>getObject(delegation.getUri()).getUser());
    }
}
