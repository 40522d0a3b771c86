package com.selvara.orm;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.net.Uri;

import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.FieldFactory;
import com.selvara.orm.fields.OneToManyRelationship;
import com.selvara.orm.fields.OneToOneKeyField;
import com.selvara.orm.fields.OneToOneRelationship;
import com.selvara.orm.fields.Relationship;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The DataModel class represent a set of entities, registered by name. A DataModel can contain :
 * 
 * <ul>
 * <li><b>Entities</b> : see {@link Entity}</li>
 * <li><b>Relationships</b> : see {@link Relationship}</li>
 * <li><b>Fields</b> : see {@link Field}</li>
 * </ul>
 * 
 */
@SuppressLint("DefaultLocale")
public class DataModel {
	
	/* The unique name of your application */
	private String authority = null;
	
	/**
	 * Set only after a build and validation pass completes. After that, entities registered later
	 * never get inverse relationships or validation.
	 */
	private boolean didBuiltInverseRelationships = false;
	/**
	 * Reentrancy guard: getEntity and Entity.validate both call back into
	 * buildInverseRelationsIfNeeded while the build is running, and this flag stops them from
	 * starting it again.
	 */
	private boolean checkingDataModel = false;
	private Uri.Builder uriBuilder = null;
	
	private final Map<String, Entity> registry = new HashMap<String, Entity>();
	
	/**
	 * Instantiates a new DataModel with an authority.
	 *
	 * @param authority : a string, the only use of this string is to be a to be a unique
	 * identifier for your application, we advice using a reverse URL (I.E:
	 * "com.company.applicationname")
	 */
	public DataModel(String authority) {
		this.authority = authority;
	}
	
	/**
	 * Register a new entity, if an entity with the same name exists, it will be
	 * replaced/overwritten by this one.
	 * 
	 * @param modelClass the class extending the ManagedObject class which implements the entity
	 * @param fields A map of {@link Field} objects (or subclasses of), with property
	 * name as key
	 * @param relationships A map of {@link Relationship} objects, with property name as key
	 * @return the registered {@link Entity}
	 */
	public Entity register(Class<? extends ManagedObject> modelClass,
			Map<String, Field> fields, Map<String, Relationship> relationships) {
		
		// The entity name is the class's simple name, so two model classes with the same simple
		// name in different packages share one registry slot.
		Entity entity = new Entity(modelClass.getSimpleName(), fields, relationships, modelClass);
		
		return register(entity);
		
	}
	
	/**
	 * Register a new entity whose fields are introspected from the model class.
	 */
	public Entity register(Class<? extends ManagedObject> modelClass) {
		// The entity is registered with empty maps first. Introspection then fills those same
		// maps, and the entity already has its data model set by then.
		Entity entity = register(modelClass, new HashMap<String, Field>(), new HashMap<String, Relationship>());
		FieldFactory fieldsFactory = new FieldFactory(entity);
		fieldsFactory.introspectModelClass(modelClass);
		
		return entity;
	}
	
	public Entity register(Entity entity) {
		entity.setDataModel(this);
		
		// Keys are lower-cased, so lookups by name or by class are case-insensitive. An entity
		// whose lower-cased name is already registered replaces the earlier one.
		registry.put(entity.getName().toLowerCase(Locale.ENGLISH), entity);
		
		return entity;
	}
	
	/**
	 * Retrieve all instances of declared {@link Entity} classes for for this datamodel
	 * (useful for iteration).
	 *
	 * @return the entities
	 */
	public Iterable<Entity> entities() {
		buildInverseRelationsIfNeeded();
		
		return registry.values();
	}
	
	/**
	 * Retrieve a single named {@link Entity}.
	 * 
	 * @return a single entity if found, or <code>null</code>
	 */
	public Entity getEntity(String name) {
		buildInverseRelationsIfNeeded();
		
		return registry.get(name.toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * Whether or not the model can process this Uri.
	 *
	 * @param uri the uri
	 * @return true if the URI authority matches the authority of this model
	 */
	public boolean canHandle(Uri uri) {
		// The authority is compared case-insensitively.
		return uri.getAuthority().equalsIgnoreCase(authority);
	}
	
	
	public Entity getEntity(Class<? extends ManagedObject> modelImplementationClass) {
		buildInverseRelationsIfNeeded();
		
		return registry.get(modelImplementationClass.getSimpleName().toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * Returns the authority given to the constructor.
	 *
	 * @return the authority
	 */
	public final String getAuthority() {
		return authority;
	}
	
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder("Datamodel with ")
								.append(registry.size())
								.append(" models:");
		for (Entity entity : registry.values()) {
			output.append("\t")
					.append(entity.getName());
		}
		
		return output.toString();
	}
	
	private void buildInverseRelationsIfNeeded() {				
		// The first read through entities() or getEntity() runs the build once. Registration does
		// not run it, so every entity should be registered before the first lookup.
		if (!didBuiltInverseRelationships && !checkingDataModel) {
			checkingDataModel = true;
			// A failed build leaves the guard down, so the next lookup builds again.
			try {
			// Iterate over a copy of the relationships, since inverse relationships may be
			// added to the very map being iterated.
			Iterator<Entry<String, Relationship>> itRelations;
			for (Entity entity : registry.values()) {
				itRelations = new HashMap<String, Relationship>(entity.getRelationships()).entrySet().iterator();
				while (itRelations.hasNext()) {
					Entry<String, Relationship> entry = itRelations.next();
					Relationship relationship = entry.getValue();
					String relationshipName = entry.getKey();
					
					// Only to-one relationships create inverses. A to-many relationship is
					// expected to be the inverse side of a to-one declared on the other entity.
					if (!relationship.isToManyRelationship()) {
						Entity relatedEntity = getEntity(relationship.getRelatedEntityName());
						if (relatedEntity == null) {
							throw new RuntimeException("Entity " + entity.getName() + " defines a relation to entity " + relationship.getRelatedEntityName() + " which does not exist in the datamodel");
						}
						
						String inverseRelationshipName = relationship.getInverseRelationshipName();
						Relationship inverseRelationship = relatedEntity.getRelationships().get(inverseRelationshipName);
						
						// An inverse the related entity already declares is kept as is. A missing
						// inverse is added under the name the relationship declares.
						if (inverseRelationship == null) {
							// A OneToOneKeyField gets a one-to-one inverse. Any other to-one
							// relationship gets a one-to-many inverse. For example, a person's
							// "company" key gives the company a to-many list of persons.
							if (!(relationship instanceof OneToOneKeyField)) {
								relatedEntity.getRelationships().put(inverseRelationshipName,
										new OneToManyRelationship(inverseRelationshipName, entity.getName(), relationshipName));
							} else {
								relatedEntity.getRelationships().put(inverseRelationshipName,
										new OneToOneRelationship(inverseRelationshipName, entity.getName(), relationshipName));
							}
						}
					}
				}
			}
			
			// Datamodel validation
			try {
				for (Entity entity : registry.values()) {
					entity.validate();
				}
			} catch(EntityValidationException e) {
				throw new RuntimeException("Datamodel validation failed", e);
			}
			
			didBuiltInverseRelationships = true;
			} finally {
				checkingDataModel = false;
			}
		}
	}
	
	private Uri.Builder getUriBuilder() {
		// Built lazily once, using the content scheme and this model's authority. The same builder
		// instance is returned on every call.
		if (uriBuilder == null) {
			uriBuilder = new Uri.Builder();
			uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
			uriBuilder.authority(authority);
		}
		
		return uriBuilder;
	}

	/**
	 * Gets all the registered entities of this data model.
	 *
	 * @return the registered entities
	 */
	public final Collection<Entity> getRegisteredEntities() {
		// Unlike entities(), this does not build inverse relationships or validate.
		return registry.values();
	}

}
