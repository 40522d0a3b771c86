/*
 * Builds the schema for every entity in the data models and, on any version change, throws the old
 * schema away. onCreate creates each entity's table and then its indexes. onUpgrade first drops
 * every table, then reruns onCreate.
 */
package com.selvara.orm.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.selvara.orm.DataModel;
import com.selvara.orm.Entity;

import java.util.Collection;

/**
 * Creates the tables and indexes of every entity; on upgrade drops and recreates them
 *
 */
public class DefaultORMSQLiteMigrator implements ORMSQLiteMigrator {

    @Override
    public void onCreate(final SQLiteDatabase database, final Collection<DataModel> dataModels) {
        for (final DataModel dataModel : dataModels) {
            for (final Entity entity : dataModel.entities()) {
                final SQLiteEntity sqliteEntity = new SQLiteEntity(entity);

                // The table must exist before CREATE INDEX can refer to it.
                sqliteEntity.createTable(database);
                sqliteEntity.createIndexes(database);
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final Collection<DataModel> dataModels, final int oldVersion, final int newVersion) {
        for (final DataModel dataModel : dataModels) {
            for (final Entity entity : dataModel.entities()) {
                final SQLiteEntity sqliteEntity = new SQLiteEntity(entity);
                // Every table is dropped whatever the two version numbers are, so all stored rows
                // are lost.
                sqliteEntity.dropTable(database);
            }
        }

        this.onCreate(database, dataModels);
    }
}
