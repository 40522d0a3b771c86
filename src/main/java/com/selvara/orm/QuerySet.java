/*
 * Builds database queries for one entity through chained calls and turns the matching rows into
 * managed objects. Each filter, exclude, limit, offset and orderBy call clones the set and its
 * Query, so the receiver keeps its own criteria and any rows it has already cached. Rows are
 * fetched lazily: result() and uris() run the Query once per instance and cache their lists, and
 * get, first and iteration all read through result(). Counting, existence checks, update and
 * delete go straight to the Query with the shared ManagedObjectContext and never touch the cache.
 */
package com.selvara.orm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.selvara.forms.ContentValue;
import com.selvara.orm.fields.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QuerySet<T extends ManagedObject> implements Cloneable, Iterable<T>  {

	private static final Logger logger = LoggerFactory.getLogger(QuerySet.class);

    private ManagedObjectContext managedObjectContext = null;
    private Entity entity = null;
    
    /**
     * -1 means no LIMIT; limit and offset are kept here as well as in query so that clone() can
     * copy them.
     */
    private final static int NO_LIMIT = -1;
    private int limit = NO_LIMIT;
    private int offset = 0;

    /**
     * Result of {@link #getOrCreate(Map, ContentValues)}: the found or inserted object,
     * and whether it had to be created.
     */
    class GetOrCreateResult {

    	private boolean created = false;
    	private T managedObject = null;

    	/**
    	 * created is true only when getOrCreate had to insert the object.
    	 */
    	protected GetOrCreateResult(boolean pCreated, T pManagedObject) {
			super();
			this.created = pCreated;
			this.managedObject = pManagedObject;
		}

		public boolean isCreated(){
    		return created;
    	}

    	public ManagedObject getManagedObject() {
    		return managedObject;
    	}

    }

    /**
     * Each new set starts with an empty Query for the entity.
     */
    @SuppressWarnings("unchecked")
    public QuerySet(ManagedObjectContext pManagedObjectContext, Entity pEntity) {
    	this.managedObjectContext = pManagedObjectContext;
    	this.entity = pEntity;
    	this.query = new Query(pEntity);
    }


    public QuerySet(ManagedObjectContext pManagedObjectContext, String pEntityName) {
    	// Resolves the entity by name through the context's persistent store coordinator.
    	this(pManagedObjectContext, pManagedObjectContext.getPersistentStoreCoordinator().getEntity(pEntityName));
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public QuerySet<T> clone() {
        // The clone gets its own copy of query, so criteria added to it do not reach this set; the
        // result and uris caches are not copied, so the clone fetches again.
        QuerySet<T> qs = new QuerySet<>(managedObjectContext, entity);
        qs.query = query.clone();
        qs.limit = limit;
        qs.offset = offset;
        return qs;
    }

	private Query query = null;
	
	/**
	 * Filled by the first result() call and never cleared, so later calls on this instance return
	 * those same rows even if the data changes.
	 */
	private List<T> result = null;
	private List<Uri> uris = null;

	public QuerySet<T> filter(String key, Object value)
    {
        // Coerces first, so a Date becomes epoch millis, a ManagedObject becomes its id, and a
        // collection is coerced element by element before the comparator is chosen.
        return _filter(key, coerce(value));
    }

    private QuerySet<T> _filter(String key, Object value)
    {
        // if value is a collection, we use the `in` comparator
        Q.Comparator comparator = (value instanceof Collection<?>) ? Q.Comparator.In : Q.Comparator.Equals;

        // Collections, including coerced lists, get In and anything else gets Equals; for example,
        // filter("age", List.of(1, 2)) becomes an In test on [1, 2].
        return filter(new Q(key, comparator, value));
    }

    public QuerySet<T> filter(String key, Boolean value) {
        // Booleans are compared as the strings "1" and "0", matching what coerce produces.
        return _filter(key, value ? "1" : "0");
    }

    public QuerySet<T> filter(String key, ManagedObject value) {
        return _filter(key, value.getId());
    }

    public QuerySet<T> filter(String key, Date value) {
        return _filter(key, value.getTime());
    }

    public QuerySet<T> filter(String key, Uri value) {
        // parseId reads the trailing numeric path segment, so a Uri ending in /42 filters on 42.
        return _filter(key, ContentUris.parseId(value));
    }

    public QuerySet<T> filter(String key, Long value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, Integer value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, Short value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, String value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, Float value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, Byte value) {
        return _filter(key, value);
    }

    public QuerySet<T> filter(String key, Double value) {
        return _filter(key, value);
    }

    /**
     * Byte arrays are passed through without coercion and compared with Equals.
     */
    public QuerySet<T> filter(String key, byte[] values) {
        return _filter(key, values);
    }

    /**
     * All the other filter overloads end here; the test is added to a clone, so the receiver's
     * query and cache stay unchanged.
     */
    public QuerySet<T> filter(Q q) {
        QuerySet<T> qs = clone();
        qs.query.add(q);
        return qs;
    }

    public QuerySet<T> filter(ContentValues queryparams)
    {
        final List<Q> expressions = new ArrayList<>();

        Set<Map.Entry<String, Object>> entrySet = queryparams.valueSet();
        for(Map.Entry<String, Object> entry : entrySet) {
            // in ContentValues we do a simple equals query every time
            expressions.add(new Q(entry.getKey(), Q.EQ, entry.getValue()));
        }

        // Every entry becomes an equality test with its raw, uncoerced value, and all of them are
        // ANDed together.
        return filter(new Q().combine(expressions, Q.AND));
    }

    public QuerySet<T> exclude(String key, Object value) {
        // if value is a collection, we use the `in` comparator
        Q.Comparator comparator = (value instanceof Collection<?>) ? Q.Comparator.In : Q.Comparator.Equals;
        // The comparator is chosen from the raw value and the test is then negated, so
        // exclude("id", List.of(1, 2)) matches rows whose id is neither 1 nor 2.
        return filter(new Q(key, comparator, coerce(value)).negate());
    }

    public QuerySet<T> limit(int pLimit) {
    	QuerySet<T> qs = clone();
    	qs.limit = pLimit;
    	qs.query.setLimit(pLimit);
        return qs;
    }

    public QuerySet<T> offset(int pOffset) {
        QuerySet<T> qs = clone();
        qs.offset = pOffset;
        qs.query.setOffset(pOffset);
        return qs;
    }

    public QuerySet<T> orderBy(String ... pOrderByFields){
        QuerySet<T> qs = clone();
        for (String fieldName : pOrderByFields){
            // A leading "-" means descending: "-created" adds "created DESC". Other names are
            // added as given, in argument order.
            if (fieldName.startsWith("-")){
                String column = fieldName.substring(1, fieldName.length());
                qs.query.addOrderBy(column + " DESC");
            }
            else
                qs.query.addOrderBy(fieldName);
        }
        return qs;
    }

    /**
     * The query runs at most once per instance. Each row is mapped through its "id" column to the
     * object returned by the context's getOrCreateManagedObject, and the cursor is closed in
     * finally even if mapping throws.
     */
    @SuppressWarnings("unchecked")
	public List<T> result() {
    	if (result == null){
    		result = new ArrayList<>();

			Cursor cursor = null;
			try {
				cursor = query.execute(managedObjectContext);
				if (cursor != null){
					// On an empty cursor, isAfterLast is true right away, so the loop is skipped
					// and the cached list stays empty.
					cursor.moveToFirst();
					// The position of the id column is looked up once, before the loop.
					int indexOfId = Arrays.asList(cursor.getColumnNames()).indexOf("id");
					while (!cursor.isAfterLast()){
						long id = cursor.getLong(indexOfId);
						result.add((T) managedObjectContext.getOrCreateManagedObject(entity, cursor, id));
						cursor.moveToNext();
					}
				}
				else {// null should never be returned, but an exception should
					// If no cursor comes back, the empty list is still cached and returned.
					logger.error("unable to get a cursor to fetch data");
				}
			} finally {
				if (cursor != null){
					cursor.close();
				}
			}
		}
    	return result;
    }

    @SuppressWarnings("unchecked")
    public List<Uri> uris() {
    	if (uris == null){
    		uris = new ArrayList<>();
    		// Fetches only the id column and builds one content Uri per id through the
    		// coordinator; the list is cached like result.
    		for(Long id : (List<Long>) query.values(managedObjectContext, "id")){
    			uris.add(managedObjectContext.getPersistentStoreCoordinator().getUri(entity, id));
    		}
    	}
    	return uris;
    }

    /**
     * Coerces the type of a value to a compatible type
     *
     * @param value
     */

    public Object coerce(Object value)
    {
        if (value == null) {
            return null;
        }

        // Elements are coerced recursively into a new list in iteration order.
        if (value instanceof Collection<?>) {
            Collection<?> c = (Collection<?>) value;
            List<Object> l = new ArrayList<>(c.size());
            for(Object o : c) {
                l.add(coerce(o));
            }
            return l;
        }
        else if(Q.SUPPORTED_CLASSES.contains(value.getClass())) {
            // good to go for almost Java types
            return value;
        }
        else if (value instanceof Date) {
            return ((Date) value).getTime();
        }

        else if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).getTime();
        }

        else if (value instanceof Boolean) {
            return ((Boolean) value) ?
                "1" : "0";
        }

        else if (value instanceof Uri){
        	Uri uri = (Uri) value;
        	final String lastPathSegment = uri.getLastPathSegment();
			// A Uri whose last segment is null falls through to toString() below; a segment that
			// is not numeric makes parseLong throw NumberFormatException.
			if (lastPathSegment != null)
        		return Long.parseLong(lastPathSegment);
        }

        else if (value.getClass() == ManagedObject.class
                || ManagedObject.class.isAssignableFrom(value.getClass())) {
            // A ManagedObject of any subclass is compared by its id.
            return ((ManagedObject) value).getId();
        }

        // Any other type is compared by its string form.
        return value.toString();
    }


    public T get(long pId){
    	return get(new Q("id", Q.EQ, Long.valueOf(pId)));
    }

    /**
     * Map entries are ANDed as equality tests with their raw values, without calling coerce.
     */
    public T get(Map<String, Object> pCriterias){
        final List<Q> expressions = new ArrayList<>();

        Set<Map.Entry<String, Object>> entries = pCriterias.entrySet();

        for(Map.Entry<String, Object> entry : entries)
        	expressions.add(new Q(entry.getKey(), Q.EQ, entry.getValue()));

        return get(new Q().combine(expressions, Q.AND));
    }


    public T get(ContentValues pCriterias){
        final List<Q> expressions = new ArrayList<>();

        Set<Map.Entry<String, Object>> entrySet = pCriterias.valueSet();

        for(Map.Entry<String, Object> entry : entrySet)
            expressions.add(new Q(entry.getKey(), Q.EQ, entry.getValue()));

        return get(new Q().combine(expressions, Q.AND));
    }




    public T get(String pFieldName, String pValue){
    	return get(new Q(pFieldName, Q.Comparator.Equals, pValue));
    }
    
    /**
     * Returns null when nothing matches and the object when exactly one row matches, and throws
     * RuntimeException for two or more. The second result() call reads the clone's cache, so the
     * query runs only once.
     */
    public T get(Q pQ){
    	QuerySet<T> qs = filter(pQ);
    	int querysetSize = qs.result().size();
    	if (querysetSize > 1)
    		throw new RuntimeException(String.format(Locale.ENGLISH, "Too many rows returned for entity %s with query %s", entity.getName(), pQ));
    	else if (querysetSize == 1)
    		return qs.result().get(0);
    	else return null;
    }
    
    
    /**
     * When nothing matches, it inserts with pParams plus each criteria entry whose key is a field
     * of the entity, converted by Field.toDatabase. Criteria keys that are not entity fields are
     * left out of the insert.
     */
    public QuerySet<T>.GetOrCreateResult getOrCreate(Map<String, Object> pCriterias, ContentValues pParams){
    	T mo = get(pCriterias);

    	boolean foundOrCreated = false;

    	if (mo == null){
    		// Works on a copy so the caller's pParams stays unchanged.
    		ContentValues fullParams = new ContentValues(pParams);
    		Set<Map.Entry<String, Field>> fields = entity.getFields().entrySet();
    		for(Map.Entry<String, Field> entry : fields){
    			Field field = entry.getValue();
    			String fieldName = entry.getKey();
    			if (pCriterias.containsKey(fieldName)){
    				Object originalValue = pCriterias.get(fieldName);
    				ContentValue databaseValue;
    				// A null criteria value is stored as ContentValue.Null instead of going
    				// through toDatabase.
    				if (originalValue == null)
    					databaseValue = ContentValue.Null;
    				else
    					databaseValue = field.toDatabase(pCriterias.get(fieldName));
    				databaseValue.putIn(fullParams, fieldName);
    	    	}
    		}
			mo = managedObjectContext.insertObject(entity, fullParams);
    		foundOrCreated = true;
    	}
    	return new GetOrCreateResult(foundOrCreated, mo);
    }

    /**
     * Not implemented, always throws.
     *
     * @param columnName the datetime column
     */
    public T latest(String columnName) {
        // TODO implementation
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Not implemented, always throws.
     */
    public T latest() {
        // TODO implementation
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Update records in a row with values from map
     *
     * @param pParams values
     * @return update count
     */

    public int update(ContentValues pParams)
    {
        // The count is the size of the list that Query.update returns.
        return query.update(managedObjectContext, pParams).size();
    }

    public void delete() {
    	query.delete(managedObjectContext);
    }

    /**
     * Get the count of objects which match the query
     *
     * @return count
     */

    public long count() {
        return query.count(managedObjectContext);
    }


    public boolean exists(){
    	return query.exists(managedObjectContext);
     }

    /**
     * Allow to iterate over result to easily parse it as iterator and not list of T
     */
	@Override
	public Iterator<T> iterator() {
		// Iteration runs the query on first use and then reuses the cached list.
		return result().iterator();
	}

	@Nullable
	public T first() {
		// limit(1) runs a separate one-row query on a clone, so this set's own cache is neither
		// filled nor used.
		List<T> list = limit(1).result();
		return list.isEmpty() ? null : list.get(0);
	}
}
