package com.selvara.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The ManagedObject class is the base class you should extend for each entity of the model.
 * <br><br>
 * Managed objects are attached to a {@link ManagedObjectContext}, here are some interesting methods :
 * <ul>
 * <li>{@link #setValue(String, Object)} : to update a field through its setter
 * <li>{@link #save()} : to persist the object, with the hooks
 * 	<ul>
 *		<li>{@link #willSave()}
 *		<li>{@link #didSave()}
 *	</ul>
 * <li>{@link #delete()} : to remove the object through its managed object context
 * <li>{@link #getValue(String)} : to retrieve a field through its getter
 * <li>{@link #getRelatedObject(String)} : to retrieve the object of a to one relationship
 * <li>{@link #getRelatedObjects(String)} : to retrieve the objects of a to many relationship
 * </ul>
 * 
 */
public abstract class ManagedObject {
	public final static String MANAGE_OBJECT_PK_COLUMN_NAME = "id";
	
	/**
	 * These caches are static, so they are shared by every subclass and thread. They are guarded
	 * by synchronized blocks. Getters are keyed by class and key. Setters are also keyed by the
	 * value class, because overloads differ by parameter type.
	 */
	private static final Map<Pair<Class<?>, String>, Method> getterCache = new HashMap<Pair<Class<?>, String>, Method>();
	private static final Map<String, Method> setterCache = new HashMap<String, Method>();
	
	/**
	 * Held weakly so an object does not keep its context alive. getManagedObjectContext returns
	 * null after detach and throws once the context has been collected.
	 */
	private WeakReference<ManagedObjectContext> managedObjectContextRef = null;
	
	@LongIntegerFieldMarker(primaryKey=true)
	private Long id = null;
	private Uri uriCache = null;
    private Entity entityCache = null;
	private boolean hasChanges = false;
	
	/**
	 * Instantiates a new managed object.
	 *
	 * @param managedObjectContext : the current managed object context
	 * @param resourceUri : the resource URI, whose last path segment is the id
	 */
	public ManagedObject(ManagedObjectContext managedObjectContext, Uri resourceUri) {
		if (resourceUri == null) {
			throw new RuntimeException("URI can't be null");
		}
		
		managedObjectContextRef = new WeakReference<ManagedObjectContext>(managedObjectContext);
		this.uriCache = resourceUri;
		// The last path segment must parse as a long. For example, ".../person/42" gives id 42,
		// and anything else throws NumberFormatException.
		this.id = Long.parseLong(resourceUri.getLastPathSegment());
		// The entity is looked up by the runtime class, so each subclass must be registered in the
		// coordinator's data model.
		this.entityCache = managedObjectContext.getPersistentStoreCoordinator()
				.getEntity(getClass());
	}

	public final boolean hasChanges() {
		return hasChanges;
	}

	public final void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}
	
	/**
	 * Gets the resource URI.
	 *
	 * @return the uri
	 */
	public Uri getUri() {
		
		return uriCache;
	}
    
    public Entity getEntity() {
     return entityCache;
    }
	
	/**
	 * Gets the id of the managed object (primary key).
	 *
	 * @return the id
	 */
	public final Long getId() {
		return id;
	}
	
	/**
	 * Use this method when you wants to update objects persisted into the data model.
	 */
	public final void save() {	
		// If updateObject throws, hasChanges stays set and didSave is not called.
		willSave();
		
		getManagedObjectContext().updateObject(this);
		this.setHasChanges(false);
		
		didSave();
	}
	
	/**
	 * Deletes the object through its managed object context.
	 */
	public final void delete() {
		getManagedObjectContext().deleteObject(this);
	}
	
	/**
	 * Drops the reference to the managed object context of this object.
	 */
	public void detach() {
		managedObjectContextRef = null;
	}
	
	/**
	 * Update fields of this object with the values passed from a cursor.
	 * <br>
	 * Update each property with the data of the cursor.
	 * 
	 * @param cursor
	 */
	public void refreshValues(Cursor cursor) {
		List<String> cols = Arrays.asList(cursor.getColumnNames());
		
		// The "id" column is skipped. Every other column must name a field of the entity. Values
		// go through setValue, so any column that differs from the current value marks the object
		// changed.
		int idIndex = cols.indexOf(ManagedObject.MANAGE_OBJECT_PK_COLUMN_NAME);
		
		Field field = null;
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// We ignore the primary key
			if (i == idIndex)
				continue;
			
			String columnName = cursor.getColumnName(i);
			field = this.getEntity().getFields().get(columnName);		
			this.setValue(columnName, field.toReceiver(cursor, i));
		}
	}
	
	/**
	 * Get the values of this object.
	 *
	 * @return a {@link ContentValues} instance
	 */
	public ContentValues getValues() {
        Entity entity = getEntity();
        ContentValues values = new ContentValues();
        for (Entry<String, Field> entry : entity.getFields().entrySet()) {
            String name = entry.getKey();
            Field field = entry.getValue();

            // Each field converts its getter value with toDatabase and stores it under the field's
            // name.
            field.toDatabase(this.getValue(name)).putIn(values, name);
        }

        return values;
	}
	
	/**
	 * Get the value of the given field name.
	 *
	 * @param key the name of the field
	 * @return the value represented as an object (using its field)
	 */
	public Object getValue(String key) {
		try {	
			Method getterMethod = getGetter(key);
			return getterMethod.invoke(this);  
		} catch(Exception e) {
			throw new RuntimeException("Unable to get value for key " + key + " on class " + getClass().getSimpleName(), e);
		}
	}
	
	/**
	 * Set the value of the given field name, marking the object as changed if the value differs.
	 * 
	 * @param key the name of the field
	 * @param value the value represented as an object (using its field)
	 */
	public void setValue(String key, Object value) {
		Field field = this.getEntity().getFields().get(key);
		
		// Equal values return early, so hasChanges is set only by a real change.
		if (field.equalsValues(this.getValue(key), value))
			return;
		
		try {	
			// getMethod needs a public setter whose parameter type is exactly the field's receiver
			// class. For example, key "name" with String looks up setName(String).
			Method setterMethod = this.getSetter(key, field.getReceiverClass());
			setterMethod.invoke(this, value);  
			this.setHasChanges(true);
		} catch(Exception e) {
			throw new RuntimeException("Unable to set value for key " + key + " on class " + getClass().getSimpleName(), e);
		}
	}
	
	private Method getGetter(String key) throws SecurityException, NoSuchMethodException {
		Pair<Class<?>, String> pair = new Pair<Class<?>, String>(this.getClass(), key);
		
		synchronized(getterCache) {
			Method getterMethod = getterCache.get(pair);
		
			if (getterMethod == null) {
				StringBuilder getter = new StringBuilder();
				
				getter.append("get");
				// Locale.ENGLISH keeps the capitalisation locale-independent. For example, key
				// "firstName" always becomes getFirstName.
				getter.append(key.substring(0, 1).toUpperCase(Locale.ENGLISH));
				getter.append(key.substring(1, key.length()));
				
				getterMethod = this.getClass().getMethod(getter.toString()); 
				getterCache.put(pair, getterMethod);
			}
			return getterMethod;
		}
	}
	
	private Method getSetter(String key, Class<?> valueClass) throws SecurityException, NoSuchMethodException {
		// Setters are cached by class, key and value class.
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(this.getClass().getName());
		keyBuilder.append(key);
		keyBuilder.append(valueClass.getName());
		String setterCacheKey = keyBuilder.toString();
		
		synchronized(setterCache) {
			Method setterMethod = setterCache.get(setterCacheKey);
		
			if (setterMethod == null) {
				StringBuilder setter = new StringBuilder();
				
				setter.append("set");
				setter.append(key.substring(0, 1).toUpperCase(Locale.ENGLISH));
				setter.append(key.substring(1, key.length()));
				
				setterMethod = this.getClass().getMethod(setter.toString(), valueClass);
				setterCache.put(setterCacheKey, setterMethod);
			}
			
			return setterMethod;
		}
	}
	
	public void setRelatedObject(String relationshipName, ManagedObject relatedManagedObject) {
		Relationship relationship = this.getEntity().getRelationships().get(relationshipName);
		
		// Invalid key
		if (relationship == null) {
			throw new RuntimeException("Relation " + relationshipName + " doesn't exist for entity " + this.getEntity().getName());
		}
		
		if (relationship.isToManyRelationship()) {
			throw new RuntimeException("Relation " + relationshipName + " in entity " + this.getEntity().getName() + " is not a to one relation");
		}
		
		String foreignKeyName = relationship.getReferenceFieldName();
		
		if (relatedManagedObject != null) {
			// We check that the destination relation is a to one relation
			Relationship relatedRelationship = relatedManagedObject.getEntity().getRelationships().get(
					relationship.getInverseRelationshipName());
			
			// When the inverse relationship is also to-one, other objects of this entity that
			// point at the target have their key cleared and are saved. This object's new key is
			// only set, not saved.
			if (relatedRelationship != null && !relatedRelationship.isToManyRelationship()) {
				QuerySet<ManagedObject> relatedMoList = this.getManagedObjectContext().getObjects(this.getEntity())
						.filter(relationship.getReferenceFieldName(), relatedManagedObject.getId());
				List<ManagedObject> previouslyRelatedManagedObjectList = relatedMoList.result();
				
				for (ManagedObject previouslyRelatedManagedObject : previouslyRelatedManagedObjectList) {
					if (!previouslyRelatedManagedObject.getId().equals(this.getId())) {
						// Unlink and save the other objects pointing to the related object,
						// so the relation stays one to one
						previouslyRelatedManagedObject.setValue(relationship.getReferenceFieldName(), null);
						previouslyRelatedManagedObject.save();
					}
				}
			}
			this.setValue(foreignKeyName, relatedManagedObject.getId());
		} else {
			this.setValue(foreignKeyName, null);
		}
	}
	
	/**
	 * Use this method to get a single related managed object.
	 * 
	 * @param relationshipName : the name of the relationship
	 * @param returnType : the subclass type of ManagedObject we are waiting for
	 * @return a single managed object, or <code>null</code>
	 */
	public <T extends ManagedObject> T getRelatedObject(String relationshipName, Class<T> returnType) {
		Relationship relationship = this.getEntity().getRelationships().get(relationshipName);
		
		// Invalid key
		if (relationship == null) {
			throw new RuntimeException("Relation " + relationshipName + " doesn't exist for entity " + this.getEntity().getName());
		}
		
		if (relationship.isToManyRelationship()) {
			throw new RuntimeException("Relation " + relationshipName + " in entity " + this.getEntity().getName() + " is not a to one relation");
		}
		
		String foreignKeyName = relationship.getReferenceFieldName();
		// When this side holds the foreign key, the related object is fetched by id. Otherwise the
		// inverse side is queried and its first result is returned.
		if (foreignKeyName != null) {
			Long relId = (Long)this.getValue(foreignKeyName);
			if (relId != null) {
				Entity entity = this.getManagedObjectContext().getPersistentStoreCoordinator().getEntity(relationship.getRelatedEntityName());
				return (new QuerySet<T>(this.getManagedObjectContext(), entity)).get(relId);
			}
		} else {
			// Not very efficient but do find the inverse relationship reference
			RelatedManager<T> manager = (new RelatedManager<T>(this, relationship));
			List<T> related = manager.all().result();
			if (related != null && related.size() > 0) {
				return related.get(0);
			}
		}
		return null;
	}
	
	public ManagedObject getRelatedObject(String relationshipName) {
		return this.getRelatedObject(relationshipName, ManagedObject.class);
	}
	
	public <T extends ManagedObject> RelatedManager<T> getRelatedObjects(String relationshipName, Class<T> returnType) {
		Relationship relationship = this.getEntity().getRelationships().get(relationshipName);
		
		// Invalid key
		if (relationship == null) {
			throw new RuntimeException("Relation " + relationshipName + " doesn't exist for entity " + this.getEntity().getName());
		}
		
		if (!relationship.isToManyRelationship()) {
			throw new RuntimeException("Relation " + relationshipName + " in entity " + this.getEntity().getName() + " is not a too many relation");
		}
		
		return new RelatedManager<T>(this, relationship);
	}
	
	public RelatedManager getRelatedObjects(String relationshipName) {
		return this.getRelatedObjects(relationshipName, ManagedObject.class);
	}

	/**
	 * Hook for subclasses, empty by default.
	 */
	public void awakeFromFetch() {
	}

	/**
	 * Called by {@link #save()} just before the managed object is updated.
	 */
	public void willSave() {
	}
		
	/** 
	 * Called by {@link #save()} just after the managed object is updated.
	 */
	public void didSave() {
	}
	
	
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder("ManagedObject ")
							.append(this.getClass().getSimpleName())
							.append(": ")
							.append(getUri());
		return output.toString();
	}
	
	@Override
	public boolean equals(Object object) {
		// We check that objects type is eguals
		if (object == null || !object.getClass().equals(this.getClass())) {
			return false;
		}

		// Objects are equal when they have the same class and the same id, whatever their field
		// values.
		return this.getId().equals(((ManagedObject)object).getId());
	}

	@Override
	public int hashCode() {
		// Equal objects share their id, so they share this hash.
		return this.getId() == null ? 0 : this.getId().hashCode();
	}
    
    public ManagedObjectContext getManagedObjectContext() {
    	if (managedObjectContextRef == null) {
    		return null;
    	}
    	
    	ManagedObjectContext moc = managedObjectContextRef.get();
        if (moc == null) {
        	throw new RuntimeException("ManagedObjectContext has been de-referenced before its managed objects.");
        }
        
        return moc;
    }

}
