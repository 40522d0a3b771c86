/*
 * Creates and upgrades the SQLite schema for the ORM data models. onCreate builds a table and its
 * indexes for every entity, and onUpgrade runs each schema step whose version falls after
 * oldVersion and no later than newVersion.
 */
package com.obdalia.remote.core.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selvara.orm.DataModel;
import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.sqlite.ORMSQLiteMigrator;
import com.selvara.orm.sqlite.SQLiteEntity;

import java.util.Collection;

public class IMRemoteORMSQLiteMigrator implements ORMSQLiteMigrator {

    @Override
    public void onUpgrade(SQLiteDatabase db, Collection<DataModel> dataModels, int oldVersion, int newVersion) {
        for (DataModel dataModel : dataModels) {
            // The steps add up: an upgrade from 1 to 4 runs all three blocks in order, while one
            // from 3 to 4 runs only the Panel column step.
            if (oldVersion < 2 && newVersion >= 2) {
                // Add tcuAccepted attribute to User table
                {
                    Entity userEntity = dataModel.getEntity(User.class);
                    SQLiteEntity sqliteEntity = new SQLiteEntity(userEntity);
                    BooleanField tcuAcceptedField = new BooleanField(Boolean.class, false, true, false, false);
                    sqliteEntity.addField(db, "tcuAccepted", tcuAcceptedField);

                    // Update every user
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("tcuAccepted", false);
                    // Fills the new column so that users stored before this version read as false
                    // rather than empty.
                    sqliteEntity.update(db, contentValues, null, null, -1, 0);
                }
            }
            if (oldVersion < 3 && newVersion >= 3) {
                // Add identifier attribute to User table
                IntegerField identifierField = new IntegerField(Integer.class, false, true, false, true, false);
                Entity entryEntity = dataModel.getEntity(User.class);
                SQLiteEntity sqliteEntity = new SQLiteEntity(entryEntity);
                // No values are written for this column, so existing users keep whatever the new
                // column holds when it is added.
                sqliteEntity.addField(db, "identifier", identifierField);
            }
            if (oldVersion < 4 && newVersion >= 4) {
                // Add brandingLogoUrlString attribute to Panel table
                Entity panelEntity = dataModel.getEntity(Panel.class);
                SQLiteEntity panelSQLiteEntity = new SQLiteEntity(panelEntity);
                // Same pattern for Panel, and no values are filled in afterwards.
                panelSQLiteEntity.addField(db, "brandingLogoUrlString", new CharField(255, String.class, false, true, true, false, false));
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, Collection<DataModel> dataModels) {
        for (DataModel dataModel : dataModels) {
            for (Entity entity : dataModel.entities()) {
                SQLiteEntity sqliteEntity = new SQLiteEntity(entity);
                sqliteEntity.createTable(db);
                // Indexes are created after the table they belong to.
                sqliteEntity.createIndexes(db);
            }
        }
    }

}
