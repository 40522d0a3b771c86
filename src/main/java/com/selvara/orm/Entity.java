package com.selvara.orm;

import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;

import java.util.Map;
import java.util.Map.Entry;

/**
 * Represents an entity, which is :
 * 
 * <ul>
 * <li>First, a <b>name</b>, which should be a simple word, like "Company" and not "CompanyProfile".
 * See {@link DataModel}</li>
 * <li>Then two maps of properties, each property has a name,
 * <ul>
 * <li>/ {@link Field}
 * <li>\ {@link Relationship}
 * </ul>
 * <li>And finally a {@link ManagedObject} subclass, which is the entity representation</li>
 * </ul>
 * 
 */
public final class Entity {
	private String name = null;
	private Map<String, Field> fields = null;
	private Map<String, Relationship> relationships = null;

	private DataModel dataModel = null;

	private Class<? extends ManagedObject> implementation = null;
	
	/**
	 * Default constructor
	 *
	 * @param name : the name of the entity (should be a simple word)
	 * @param fields : a map of {@link Field} objects (or subclasses of), with property name as key
	 * @param relationships : a map of fields {@link Relationship} objects, with property name as key (can be empty, if an entity is always a child)
	 * @param implementation : the {@link ManagedObject} subclass implementing the entity
	 */
	public Entity(String name, Map<String, Field> fields, Map<String, Relationship> relationships, 
			Class<? extends ManagedObject> implementation) {
		this.name = name;
		// The maps are stored by reference. FieldFactory introspection and DataModel's
		// inverse-building later add entries to these same maps.
		this.fields = fields;
		this.implementation = implementation;
		this.relationships = relationships;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return string, the name of this entity
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the fields definition by their property name.
	 *
	 * @return map, keys are the property name, values the fields <b>objects</b> and not Strings
	 */
	public Map<String, Field> getFields() {
		return fields;
	}
	
	/**
	 * Gets the {@link ManagedObject} implementation.
	 *
	 * @return The class defining the engine (return type is a subclass of ManagedObject)
	 */
	public Class<? extends ManagedObject> getImplementation() {
	
		return this.implementation;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	public Map<String, Relationship> getRelationships() {
		return relationships;
	}

	/**
	 * Requires the data model to be set, as DataModel.register does. Each relationship must name
	 * an entity registered in that model and declare an inverse name. The related entity must also
	 * hold a relationship under that inverse name.
	 */
	public void validate() throws EntityValidationException {
		for (Entry<String, Relationship> entry : relationships.entrySet()) {
			String relationshipName = entry.getKey();
			Relationship relationship = entry.getValue();
			
			String relatedEntityName = relationship.getRelatedEntityName();
			if (relatedEntityName == null) {
				throw new EntityValidationException(this, "relationship " + relationshipName + " points to a null entity");
			}
			
			// The lookup is case-insensitive, and it can trigger the data model's inverse-building
			// pass.
			Entity relatedEntity = this.getDataModel().getEntity(relatedEntityName);
			if (relatedEntity == null) {
				throw new EntityValidationException(this,
						"relationship " + relationshipName + " points to a an entity " + relatedEntityName + " that does not exist in the data model");
			}
			
			String inverseRelationshipName = relationship.getInverseRelationshipName();
			if (inverseRelationshipName == null) {
				throw new EntityValidationException(this,
						"relationship " + relationshipName + " does not define an inverse relation");
			}

			// The inverse is checked only by name. Its type, and whether it points back to this
			// entity, are not checked.
			Relationship inverseRelationship = relatedEntity.getRelationships().get(inverseRelationshipName);
			if (inverseRelationship == null) {
				throw new EntityValidationException(this, 
						"relationship " + relationshipName + " points to relation " + inverseRelationshipName + " that does not exist in entity " + relatedEntityName);
			}
			
		}
	}
	
	@Override
	public String toString() {
		return "Entity named " + name;
	}

}
