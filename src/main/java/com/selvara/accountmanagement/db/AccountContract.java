/*
 * Defines the SQLite schema of the account table and helpers that create, read, update and delete
 * its rows on a database the caller supplies. The caller owns that database and every Cursor
 * returned, which must be closed. Rows are listed per account type in _ID order, and create
 * returns the new row by querying it back by its id. Rows are deleted either by id or by account
 * type together with identifier.
 */
package com.selvara.accountmanagement.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * The account table: one row per account, keyed by its account type and identifier.
 */
public final class AccountContract {

    private AccountContract() {
    }

    public static final class AccountEntry implements BaseColumns {
        public static final String TABLE_NAME = "account";
        public static final String COLUMN_ACCOUNT_TYPE = "account_type";
        public static final String COLUMN_TOKEN_KEY = "token_key";
        public static final String COLUMN_TOKEN_SECRET = "token_secret";
        public static final String COLUMN_IDENTIFIER = "identifier";
        public static final String COLUMN_USERNAME = "username";
        public static final String COLUMN_TOKEN_SECRET_ENCRYPTED = "token_secret_encrypted";

        /**
         * Selections use placeholders, so values are bound as arguments rather than joined into
         * the SQL.
         */
        private static final String WHERE_ID = _ID + " = ?";
        private static final String WHERE_TYPE_AND_IDENTIFIER = COLUMN_ACCOUNT_TYPE + " = ? AND " + COLUMN_IDENTIFIER + " = ?";

        private AccountEntry() {
        }

        /**
         * Creates the table at the current version of the schema.
         */
        public static void createTable(SQLiteDatabase db) {
            // Only account type and identifier are NOT NULL, and nothing in the schema makes that
            // pair unique, so deleting by type and identifier removes every matching row.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ACCOUNT_TYPE + " TEXT NOT NULL, " +
                    COLUMN_TOKEN_KEY + " TEXT, " +
                    COLUMN_TOKEN_SECRET + " TEXT, " +
                    COLUMN_IDENTIFIER + " TEXT NOT NULL, " +
                    COLUMN_USERNAME + " TEXT, " +
                    COLUMN_TOKEN_SECRET_ENCRYPTED + " TEXT);");
        }

        public static Cursor all(SQLiteDatabase db, String accountType) {
            // Ordered by _ID, which for AUTOINCREMENT ids is insertion order.
            return db.query(TABLE_NAME, null, COLUMN_ACCOUNT_TYPE + " = ?", new String[]{accountType}, null, null, _ID);
        }

        /**
         * Inserts an account and returns a cursor on its row, positioned before it.
         */
        public static Cursor create(SQLiteDatabase db, String accountType, String identifier, String tokenKey, String tokenSecret, String userName, String encryptedTokenSecret) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ACCOUNT_TYPE, accountType);
            values.put(COLUMN_IDENTIFIER, identifier);
            values.put(COLUMN_TOKEN_KEY, tokenKey);
            values.put(COLUMN_TOKEN_SECRET, tokenSecret);
            values.put(COLUMN_USERNAME, userName);
            values.put(COLUMN_TOKEN_SECRET_ENCRYPTED, encryptedTokenSecret);
            // Throws SQLException instead of returning -1 when the insert fails, for example when
            // accountType or identifier is null.
            long rowId = db.insertOrThrow(TABLE_NAME, null, values);
            // Reads the row back so the caller gets every column, including the generated _ID.
            return db.query(TABLE_NAME, null, WHERE_ID, new String[]{String.valueOf(rowId)}, null, null, null);
        }

        public static int update(SQLiteDatabase db, long rowId, ContentValues values) {
            // Returns the number of rows changed: 0 when no row has that id, otherwise at most 1.
            return db.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(rowId)});
        }

        public static int delete(SQLiteDatabase db, long rowId) {
            return db.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(rowId)});
        }

        public static int delete(SQLiteDatabase db, String accountType, String identifier) {
            return db.delete(TABLE_NAME, WHERE_TYPE_AND_IDENTIFIER, new String[]{accountType, identifier});
        }
    }
}
