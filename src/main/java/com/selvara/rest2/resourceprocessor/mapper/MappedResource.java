/*
 * Holds the mapped form of one resource: a model name, key values, field values and named
 * relations to other mapped resources. Each get method creates an empty container on first use so
 * callers can fill it in place. The has methods only read, and report false both when the
 * container is null and when it is empty.
 */
package com.selvara.rest2.resourceprocessor.mapper;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MappedResource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until a getter or setKey creates it, so hasKeys can tell that nothing was set.
	 */
	private ContentValues keys = null;
	private String name = null;
	private ContentValues fields = null;
	/**
	 * Values can be any object; AtomFeedMapper stores a list of MappedResource under "entries".
	 */
	private Map<String, Object> relations = null;
	
	public MappedResource(String name, ContentValues keys, ContentValues fields, Map<String, Object> relations) {
		super();
		this.name = name;
		this.keys = keys;
		this.fields = fields;
		this.relations = relations;
	}
	
	public MappedResource() {
		this(null, null, null, null);
	}
	
	public ContentValues getKeys() {
		if (keys == null) keys = new ContentValues();
		return keys;
	}
	
	public boolean hasKeys() {
		return (keys != null && keys.size() > 0);
	}
	
	public void setKeys(ContentValues keys) {
		this.keys = keys;
	}
	
	public void setKey(String key, String value) {
		if (keys == null) keys = new ContentValues();
		keys.put(key, value);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public ContentValues getFields() {
		if (fields == null) fields = new ContentValues();
		return fields;
	}
	
	public boolean hasFields() {
		return (fields != null && fields.size() > 0);
	}
	
	public void setFields(ContentValues fields) {
		this.fields = fields;
	}
	
	public Map<String, Object> getRelations() {
		if (relations == null) relations = new HashMap<String, Object>();
		return relations;
	}
	
	public boolean hasRelations() {
		return (relations != null && relations.size() > 0);
	}
	
	public void setRelations(Map<String, Object> relations) {
		this.relations = relations;
	}
	
}
