package com.selvara.orm.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.selvara.orm.DataModel;

import java.util.Collection;

/**
 * An interface that will permit a client to supply its own migrator implementation
 * for complex migrations
 *
 */
public interface ORMSQLiteMigrator {
    /**
     * Called when the database has no schema yet. It must create every table the data models need.
     */
    public void onCreate(final SQLiteDatabase database, final Collection<DataModel> dataModels);

    /**
     * oldVersion is the schema version stored in the database; newVersion is the one the open
     * helper was built with.
     */
    public void onUpgrade(final SQLiteDatabase database, final Collection<DataModel> dataModels,
            final int oldVersion, final int newVersion);
}
