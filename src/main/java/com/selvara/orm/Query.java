/*
 * Collects the conditions, ordering, limit and offset for one entity, then runs count, exists,
 * read, insert, update and delete operations against the store. Each operation that reads existing
 * rows ANDs every added Q under a fresh empty root, renders the selection and arguments, and calls
 * SQLiteEntity inside a PersistentStoreCoordinator closure. Reads run in a read-only transaction
 * and report no changes, while insert, update and delete run in a write transaction and report the
 * affected row uris. Results leave the closure through a Container, because the anonymous closure
 * cannot assign to the method's locals.
 */
package com.selvara.orm;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.selvara.orm.sqlite.SQLiteEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Query implements Cloneable {

	private Entity entity;

	/**
	 * Every condition is combined with AND at run time; with none added, the rendered selection is
	 * empty.
	 */
	private List<Q> where = new ArrayList<Q>();

	private int limit = -1;

	private int offset = 0;

	/**
	 * Stays null until the first addOrderBy, and is passed to SQLiteEntity as is.
	 */
	private List<String> orderBy = null;

	public Query(Entity entity)
	{
		if(entity == null)
			throw new RuntimeException("Entity must be non null");
		this.entity = entity;
	}

	/**
	 * The clone gets its own where and order lists, so add() on one query leaves the other
	 * unaffected. The Q objects themselves are shared.
	 */
	@Override
	public Query clone() {
		Query query = new Query(entity);
		query.where = new ArrayList<Q>(this.where);
		query.orderBy = this.orderBy == null ? null : new ArrayList<String>(this.orderBy);
		query.limit = this.limit;
		query.offset = this.offset;
		return query;
	}

	public void add(Q q)
	{
		this.where.add(q);
	}

	/**
	 * @param column can be in the form of "name DESC"
	 */
	public void addOrderBy(String column) {
		if(this.orderBy == null)
			this.orderBy = new ArrayList<String>();
		this.orderBy.add(column);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@SuppressWarnings("UnusedAssignment")
	public long count(ManagedObjectContext context)
	{
		PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<Long> container = new Container<Long>();
		psc.withReadonlyTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				// Projects a single COUNT aggregate and reads it from column 0.
				Q what = new Q().combine(where, Q.AND);
				String selection = what.getSelection();
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);

				Cursor cursor = sqlEntity.query(database, new String[] { "COUNT (*) as count"}, selection , selectionArgs, orderBy, limit, offset);
				long result = 0;
				try {
					// A limit of 0 leaves no row at all: nothing is counted.
					if (cursor.moveToNext())
						result = cursor.getLong(0);
				} finally {
					cursor.close();
				}
				container.value = result;
				return PersistentStoreChanges.withoutChanges();
			}
		});
		// Holds the value the closure stored during withReadonlyTransaction.
		return container.value;
	}

	/**
	 * @param context context
	 * @return true if match is found
	 */
	@SuppressWarnings("UnusedAssignment")
	public boolean exists(ManagedObjectContext context) {
		PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<Boolean> container = new Container<Boolean>();
		psc.withReadonlyTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				Q what = new Q().combine(where, Q.AND);
				String selection = what.getSelection();
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
				// Fetches at most one id with limit 1 and offset 0, ignoring this query's own
				// limit and offset.
				Cursor cursor = sqlEntity.query(database, new String[] { "id"}, selection , selectionArgs, orderBy, 1, 0);
				boolean result = false;
				try {
					result = cursor.moveToNext();
				} finally {
					cursor.close();
				}
				container.value = result;
				return PersistentStoreChanges.withoutChanges();
			}
		});
		return container.value;
	}

	@SuppressWarnings("UnusedAssignment")
	public Cursor execute(ManagedObjectContext context)
	{
		PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<Cursor> container = new Container<Cursor>();
		psc.withReadonlyTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				Q what = new Q().combine(where, Q.AND);
				String selection = what.getSelection();
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
				// The projection is every key of the entity's field map.
				List<String> fieldList = new ArrayList<String>(entity.getFields().keySet());
				Cursor c = sqlEntity.query(database, fieldList.toArray(new String[fieldList.size()]), selection , selectionArgs, orderBy, limit, offset);
				container.value = c;
				return PersistentStoreChanges.withoutChanges();
			}
		});
		return container.value;
	}

	@SuppressWarnings({"RedundantIfStatement", "UnusedAssignment", "UnnecessaryBoxing", "UnnecessaryUnboxing"})
	public List values(ManagedObjectContext context, final String field)
	{
		PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<List> container = new Container<List>();
		psc.withReadonlyTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				Q what = new Q().combine(where, Q.AND);
				String selection = what.getSelection();
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
				Cursor cursor = sqlEntity.query(database, new String[] { field}, selection , selectionArgs, orderBy, limit, offset);
				ArrayList<Object> result = new ArrayList<Object>(cursor.getCount());
				try {
					while (cursor.moveToNext()) {
						// Older platforms lack Cursor.getType, so reflection reads CursorWrapper's
						// private mCursor to reach the CursorWindow and test each cell's type.
						// Integers are returned as Long on both paths.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							// Cursor.getType is unavailable here, inspect the underlying window instead
							if(CursorWrapper.class.isInstance(cursor)) {
								try {
									CursorWrapper wrapper = (CursorWrapper) cursor;
									Field mCursorField = CursorWrapper.class.getDeclaredField("mCursor");
									mCursorField.setAccessible(true);
									AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) mCursorField.get(wrapper);
									CursorWindow window = windowedCursor.getWindow();
									int position = windowedCursor.getPosition();
									if(window.isNull(position, 0))
										result.add(null);
									else if(window.isLong(position, 0))
										result.add(Long.valueOf(cursor.getLong(0)));
									else if(window.isFloat(position, 0))
										result.add(Double.valueOf(cursor.getDouble(0)));
									else if(window.isString(position, 0))
										result.add(cursor.getString(0));
									else if(window.isBlob(position, 0))
										result.add(cursor.getBlob(0));
									else
										throw new RuntimeException(String.format("Unhandled SQL Type in cursor %s", cursor));
								} catch (Exception e) {
									// Reflection failures and unknown cell types both surface as a
									// RuntimeException.
									throw new RuntimeException(e);
								}
							}
						}
						else {
							switch (cursor.getType(0)) {
								case Cursor.FIELD_TYPE_NULL:
									result.add(null);
									break;
								case Cursor.FIELD_TYPE_INTEGER:
									result.add(Long.valueOf(cursor.getLong(0)));
									break;
								case Cursor.FIELD_TYPE_FLOAT:
									// REAL columns come back as Double, as on the pre-Honeycomb path.
									result.add(Double.valueOf(cursor.getDouble(0)));
									break;
								case Cursor.FIELD_TYPE_STRING:
									result.add(cursor.getString(0));
									break;
								case Cursor.FIELD_TYPE_BLOB:
									result.add(cursor.getBlob(0));
									break;
								default:
									throw new RuntimeException(String.format("Invalid SQL Type %d", cursor.getType(0)));
							}
						}
					}
				} finally {
					cursor.close();
				}
				container.value = result;
				return PersistentStoreChanges.withoutChanges();
			}
		});
		return container.value;
	}

	/**
	 * @return the newly inserted object uri
	 */
	public Uri insert(ManagedObjectContext context, ContentValues values)
	{
		// Returns null when the single row produced no positive id and so no uri.
		ArrayList<Uri> list = new ArrayList<Uri>(insert(context, new ContentValues[] { values }));
		return list.size() > 0 ? list.get(0)  : null;
	}

	/**
	 * @return the newly inserted object uris
	 */
	@SuppressWarnings("UnusedAssignment")
	public Collection<Uri> insert(ManagedObjectContext context, final ContentValues[] listOfcontentValues)
	{
		final PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<Collection<Uri>> container = new Container<Collection<Uri>>();
		psc.withTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				ArrayList<Uri> result = new ArrayList<Uri>(listOfcontentValues.length);
				for(ContentValues contentValues : listOfcontentValues) {
					// Defaults are loaded first and the caller's values are put over them, so the
					// caller's value wins for any shared key.
					ContentValues values = sqlEntity.getDefaultValues();
					values.putAll(contentValues);

					// Avoid override of the id field
					if(values.containsKey("id"))
						throw new RuntimeException(String.format("Field 'id' is reserved, should not be in values for insert %s", values));

					long lastId = sqlEntity.insert(database, values);
					// Only a positive row id is turned into a uri, so the result can be shorter
					// than the input array.
					if(lastId > 0) {
						Uri uri = psc.getUri(entity, lastId);
						result.add(uri);
					}
				}
				container.value = result;
				// All inserted uris are reported as one change set for the whole batch.
				return PersistentStoreChanges.withInserted(result);
			}
		});
		return container.value;
	}

	/**
	 * @return the updated object uris
	 */
	@SuppressWarnings("UnusedAssignment")
	public Collection<Uri> update(ManagedObjectContext context, final ContentValues contentValues)
	{
		final PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		final Container<Collection<Uri>> container = new Container<Collection<Uri>>();
		psc.withTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				Q what = new Q().combine(where, Q.AND);
				String selection = what.getSelection();
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
				// Ids are read before the update runs, so the result lists the rows that matched
				// beforehand, even if the new values change a column used in the selection.
				Cursor cursor = sqlEntity.query(database, new String[] { "id"}, selection , selectionArgs, orderBy, limit, offset);

				ArrayList<Uri> result;
				try {
					result = new ArrayList<Uri>(cursor.getCount());
				while (cursor.moveToNext()) {
					result.add(psc.getUri(entity, cursor.getLong(0)));
				}
				} finally {
					cursor.close();
				}

				// Reuses the same selection, arguments, limit and offset as the id query above.
				sqlEntity.update(database, contentValues, selection , selectionArgs, limit, offset);

				container.value = result;
				return PersistentStoreChanges.withUpdated(result);
			}
		});
		return container.value;
	}

	public void delete(ManagedObjectContext context)
	{
		final PersistentStoreCoordinator psc = context.getPersistentStoreCoordinator();
		psc.withTransaction(new PersistentStoreCoordinator.Closure() {
			@Override
			public PersistentStoreChanges run(SQLiteDatabase database) {
				SQLiteEntity sqlEntity = new SQLiteEntity(entity);
				Q what = new Q().combine(where, Q.AND);
				// Rendering the arguments before the selection is harmless, since both only read
				// the tree.
				List<String> selectionArgsList = what.getSelectionArgs();
				String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
				String selection = what.getSelection();

				// Ids must be read before the delete, because the rows no longer exist afterwards.
				Cursor cursor = sqlEntity.query(database, new String[] { "id"}, selection , selectionArgs, orderBy, limit, offset);

				ArrayList<Uri> result;
				try {
					result = new ArrayList<Uri>(cursor.getCount());
				while (cursor.moveToNext()) {
					result.add(psc.getUri(entity, cursor.getLong(0)));
				}
				} finally {
					cursor.close();
				}

				// Builds a fresh argument array from the same list for the delete call.
				sqlEntity.delete(database, selection , selectionArgsList.toArray(new String[selectionArgsList.size()]), limit, offset);

				return PersistentStoreChanges.withDeleted(result);
			}
		});

	}

	/**
	 * Mutable holder that lets an anonymous closure hand a result back to the enclosing method.
	 */
	private class Container<T> {
		public T value;
	}
}
