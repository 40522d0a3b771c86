package com.selvara.rest2.resourceprocessor.decoder;

import java.util.Map;

/**
 * A resource read from a parsed document: its model name, its identifier and its field values,
 * which may hold nested DecodedResources. The fields are null for a resource known only by key.
 */
public class DecodedResource {

	private String modelName = null;
	private String identifier = null;
	private Map<Object, Object> fields = null;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Map<Object, Object> getFields() {
		return fields;
	}

	public void setFields(Map<Object, Object> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return "DecodedResource{" + modelName + ", " + identifier + ", " + fields + "}";
	}
}
