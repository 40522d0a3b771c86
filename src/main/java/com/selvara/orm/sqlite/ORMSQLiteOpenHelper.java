/*
 * Opens an SQLite database whose schema comes from the given data models. SQLiteOpenHelper calls
 * onCreate when the database is new and onUpgrade when the stored version is lower than the
 * requested one. Both calls go to a migrator, together with the data models that were stored at
 * construction. A null migrator is replaced by the default drop-and-recreate migrator.
 */
package com.selvara.orm.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvara.orm.DataModel;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OpenHelper that delegates schema creation and upgrades to an ORMSQLiteMigrator
 *
 */
public class ORMSQLiteOpenHelper extends SQLiteOpenHelper {
    private final static Logger logger = LoggerFactory.getLogger(ORMSQLiteOpenHelper.class);

    /**
     * Kept as the reference given; both migrator callbacks receive this same collection.
     */
    protected final Collection<DataModel> dataModels;
    protected final ORMSQLiteMigrator migrator;

    public ORMSQLiteOpenHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory cursorFactory, final int version, final Collection<DataModel> dataModels, final ORMSQLiteMigrator migrator) {
        super(context, databaseName, cursorFactory, version);
        this.dataModels = dataModels;

        // Without a migrator, any upgrade drops and recreates every table.
        if (migrator == null) {
            this.migrator = new DefaultORMSQLiteMigrator();
        } else {
            this.migrator = migrator;
        }

        // A null name opens an in-memory database in SQLiteOpenHelper, so the log shows ":memory:"
        // instead. SQLiteOpenHelper does not open the file until a database is first requested.
        logger.info("created database {}", (databaseName == null) ? ":memory:" : databaseName);
    }


    public ORMSQLiteOpenHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory cursorFactory, final int version, final Collection<DataModel> dataModels) {
        this(context, databaseName, cursorFactory, version, dataModels, null);
    }

    public ORMSQLiteOpenHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory cursorFactory, final int version, final DataModel dataModel) {
        // An anonymous ArrayList with an instance initializer wraps the single model, so the
        // single-model form reaches the same code as the others.
        this(context, databaseName, cursorFactory, version, new ArrayList<DataModel>() {{
            add(dataModel);
        }});
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        this.migrator.onCreate(db, this.dataModels);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        migrator.onUpgrade(db, this.dataModels, oldVersion, newVersion);
    }
}
