/*
 * Opens the accounts SQLite database for a store, creates the accounts table on first open and
 * upgrades older schemas one version at a time.
 */
package com.selvara.accountmanagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvara.accountmanagement.db.AccountContract;

class AccountsDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value triggers onUpgrade; each new step needs a case in onUnitUpgrade.
     */
    public static final int DATABASE_VERSION = 2;

    // if store name is null, the db is always in memory
    AccountsDbHelper(Context context, String storeName) {
        super(context, storeName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountContract.AccountEntry.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int version = oldVersion;
        // Steps run in order. For example, going from 1 to 2 runs only the step that adds the
        // encrypted secret column.
        while (version < newVersion) {
            onUnitUpgrade(db, version, version + 1);
            ++version;
        }
    }

    private void onUnitUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE " + AccountContract.AccountEntry.TABLE_NAME + " " +
                    "ADD COLUMN " + AccountContract.AccountEntry.COLUMN_TOKEN_SECRET_ENCRYPTED + " TEXT;");
        }
    }
}
