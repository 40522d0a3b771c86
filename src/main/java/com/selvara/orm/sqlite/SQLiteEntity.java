/*
 * Turns an entity's field definitions into SQLite DDL and runs queries, inserts, updates and
 * deletes against the entity's table. The table name is the entity name in lower case. createTable
 * builds a declaration for each field from its type, primary-key, unique and nullable settings.
 * createIndexes joins one CREATE INDEX per indexed field and then splits them again to run each
 * one. addField and removeField change an existing table. removeField rebuilds the table inside a
 * transaction, because it copies the remaining columns into a new table.
 */
package com.selvara.orm.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.fields.DateTimeField;
import com.selvara.orm.fields.DecimalField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.RealField;
import com.selvara.orm.fields.TextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SQLiteEntity {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = SQLiteEntity.class.getName();
    /**
     * Keys are the strings returned by Field.getType(). A type with no entry here gets null, which
     * appears as the text "null" in place of the column type.
     */
    private static final HashMap<String, String> FIELD_TYPE_TO_DB_TYPE = new HashMap<String, String>();

    static {
        FIELD_TYPE_TO_DB_TYPE.put(CharField.CHARFIELD_TYPE, "TEXT");
        FIELD_TYPE_TO_DB_TYPE.put(IntegerField.INTEGERFIELD_TYPE, "INTEGER");
        FIELD_TYPE_TO_DB_TYPE.put(DateTimeField.DATETIMEFIELD_TYPE, "STRING");
        FIELD_TYPE_TO_DB_TYPE.put(DateField.DATEFIELD_TYPE, "STRING");
        FIELD_TYPE_TO_DB_TYPE.put(BooleanField.BOOLEANFIELD_TYPE, "INTEGER");
        FIELD_TYPE_TO_DB_TYPE.put(RealField.REALFIELD_TYPE, "REAL");
        FIELD_TYPE_TO_DB_TYPE.put(DecimalField.DECIMALFIELD_TYPE, "NUMERIC");
        FIELD_TYPE_TO_DB_TYPE.put(TextField.TEXTFIELD_TYPE, "TEXT");
    }

    private Entity entity = null;
    private String dbTableName = null;

    public SQLiteEntity(final Entity entity) {
        if (entity == null) {
            throw new RuntimeException("Entity cannot be null");
        }

        this.entity = entity;

        // Locale.ENGLISH keeps the lower-casing the same on every device locale; a Turkish locale,
        // for example, would change "I".
        this.dbTableName = entity.getName().toLowerCase(Locale.ENGLISH);
    }

    @SuppressLint("DefaultLocale")
    public String getTableName() {
        return this.dbTableName;
    }

    public void createTable(final SQLiteDatabase db) {
        // For a primary key "id" and a non-null text field "name" on entity "Person", this runs
        // "CREATE TABLE person (id INTEGER PRIMARY KEY ASC,\nname TEXT NOT NULL)".
        db.execSQL(String.format("CREATE TABLE %s (%s)", this.getTableName(), this.getFieldsDeclaration()));
    }

    public void createIndexes(final SQLiteDatabase db) {
        final String indexesDeclaration = this.getIndexesDeclaration();
        // An empty string means no field is indexed, so nothing runs. The split separator must
        // match the one getIndexesDeclaration joins with.
        if (indexesDeclaration != null && indexesDeclaration.length() > 0) {
            // execSQL runs a single statement, so each index is created separately
            for (final String indexDeclaration : indexesDeclaration.split(";\n")) {
                db.execSQL(indexDeclaration);
            }
        }
    }

    public void dropTable(final SQLiteDatabase db) {
        // IF EXISTS lets onUpgrade drop tables that were never created without an error.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", this.getTableName()));
    }

    private String getIndexesDeclaration() {
        final List<String> indexes = new ArrayList<String>(this.entity.getFields().size());

        for (final String fieldName : this.entity.getFields().keySet()) {
            final String indexDeclaration = this.getIndexDeclaration(fieldName);
            if (indexDeclaration != null && indexDeclaration.length() > 0) {
                indexes.add(indexDeclaration);
            }
        }

        return TextUtils.join(";\n", indexes);
    }

    private String getIndexDeclaration(final String fieldName) {
        final Field field = this.entity.getFields().get(fieldName);

        // A unique field also gets this plain index, in addition to the UNIQUE on its column. A
        // field named "name" on table "person" gets the index person_name_idx.
        if (!field.isUnique() && !field.hasDBIndex()) {
            return "";
        }

        return String.format("CREATE INDEX %s_%s_idx ON %s (%s)",
                this.getTableName(),
                fieldName,
                this.getTableName(),
                fieldName);
    }

    private String getFieldsDeclaration() {
        return this.getFieldsDeclaration(null);
    }

    /**
     * removeField passes the name of the column it removes, to declare every other column in the
     * same order.
     */
    private String getFieldsDeclaration(final String nameToExclude) {
        final List<String> fieldDeclarations = new ArrayList<String>(this.entity.getFields().size());

        for (final String fieldName : this.entity.getFields().keySet()) {
            if (nameToExclude != null && nameToExclude.equals(fieldName)) {
                continue;
            }
            fieldDeclarations.add(this.getFieldDeclaration(fieldName));
        }

        return TextUtils.join(",\n", fieldDeclarations);
    }

    private String getFieldDeclaration(final String fieldName) {
        return this.getFieldDeclaration(fieldName, this.entity.getFields().get(fieldName));
    }

    private String getFieldDeclaration(final String fieldName, final Field field) {
        final String fieldType = FIELD_TYPE_TO_DB_TYPE.get(field.getType());

        final StringBuilder fieldDefinition = new StringBuilder();
        fieldDefinition.append(fieldName)
                .append(" ")
                .append(fieldType);

        // A primary key gets only PRIMARY KEY ASC, and its unique and nullable flags are ignored.
        // In SQLite an INTEGER PRIMARY KEY ASC column is an alias for the rowid.
        if (field.isPrimaryKey()) {
            fieldDefinition.append(" PRIMARY KEY ASC");
        } else {
            if (field.isUnique()) {
                fieldDefinition.append(" UNIQUE");
            }
            if (!field.nullable()) {
                fieldDefinition.append(" NOT NULL");
            }
        }

        return fieldDefinition.toString();
    }

    public Cursor query(final SQLiteDatabase db, final String[] projection, final String selection,
            final String[] selectionArgs, final List<String> orderBy,
            final int limit, final int offset) {
        final StringBuilder orderByString = new StringBuilder();

        if (orderBy != null) {
            orderByString.append(TextUtils.join(", ", orderBy));
        }

        // A negative limit means no LIMIT clause; a limit of 0 returns no rows.
        final String limitString = (limit < 0) ? null : String.valueOf(limit);

        // Only a positive offset is rejected; zero or a negative offset is ignored.
        if (offset > 0) {
            throw new RuntimeException("Offsets not implemented");
        }

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(this.getTableName());

        // An empty order string adds no ORDER BY clause, so rows come back in whatever order
        // SQLite gives them.
        return qb.query(db, projection, selection, selectionArgs, null, null, orderByString.toString(), limitString);
    }

    public long insert(final SQLiteDatabase db, final ContentValues contentValues) {
        // Returns the new row id; any failure throws an SQLException instead of returning -1.
        return db.insertOrThrow(this.getTableName(), null, contentValues);
    }

    public final ContentValues getDefaultValues() {
        final ContentValues defaultValues = new ContentValues();
        for (final String fieldName : this.entity.getFields().keySet()) {
            // The "id" column is left out so that the database assigns it. Every other field puts
            // its initial value, converted by toDatabase, under its own name.
            if (fieldName.equals("id")) {
                continue;
            }

            final Field field = this.entity.getFields().get(fieldName);

            field.toDatabase(field.getInitialValue()).putIn(defaultValues, fieldName);
        }

        return defaultValues;
    }

    public int delete(final SQLiteDatabase db, final String selection, final String[] selectionArgs, final int limit, final int offset) {
        // Callers must pass a negative limit and an offset of zero or less; even a limit of 0
        // throws.
        if (limit >= 0 || offset > 0) {
            throw new RuntimeException("Limit or Offset while deleting is not supported by this backend");
        }

        return db.delete(this.getTableName(), selection, selectionArgs);
    }

    public int update(final SQLiteDatabase db, final ContentValues contentValues, final String selection, final String[] selectionArgs, final int limit, final int offset) {
        if (limit >= 0 || offset > 0) {
            throw new RuntimeException("Limit or Offset while updating is not supported by this backend");
        }

        return db.update(this.getTableName(), contentValues, selection, selectionArgs);
    }

    public void addField(final SQLiteDatabase db, final String fieldName, final Field field) {
        final String fieldDefinition = this.getFieldDeclaration(fieldName, field);

        // SQLite's ADD COLUMN refuses a PRIMARY KEY or UNIQUE column, and refuses NOT NULL unless
        // the column has a non-null default. The declaration built here has no default, so a
        // non-nullable field fails.
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s", this.getTableName(), fieldDefinition));
    }

    public void removeField(final SQLiteDatabase db, final String fieldName, final Field field) {
        final String tempTableRenameTable = this.getTableName() + "_temp";

        String remainingFieldsStr = "";
        // The column list follows the same key order as getFieldsDeclaration(fieldName), so INSERT
        // ... SELECT fills the new table by position. The entity's fields must therefore match the
        // columns of the existing table.
        for (final String remainingFieldName : this.entity.getFields().keySet()) {
            if (fieldName.equals(remainingFieldName)) {
                continue;
            }
            remainingFieldsStr += remainingFieldName + ",";
        }
        // This drops the trailing comma. If no other column remains, the string is empty and
        // substring throws.
        remainingFieldsStr = remainingFieldsStr.substring(0, remainingFieldsStr.length() - 1);

        // If any statement below throws, endTransaction runs without setTransactionSuccessful and
        // rolls everything back, which leaves the original table untouched.
        db.beginTransaction();
        try {
            db.execSQL(String.format("CREATE TABLE %s (%s)", tempTableRenameTable, this.getFieldsDeclaration(fieldName)));

            db.execSQL(String.format("INSERT INTO %s SELECT %s FROM %s", tempTableRenameTable, remainingFieldsStr, this.getTableName()));

            // The old table is dropped first so that its name is free for the rename.
            db.execSQL(String.format("DROP TABLE %s", this.getTableName()));
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", tempTableRenameTable, this.getTableName()));

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

}
