/*
 * Fallback mapper that copies every String-keyed decoded field into the fields as its toString()
 * text, sets the model name, and stores the identifier under the "uuid" key; it adds no relations.
 */
package com.selvara.rest2.resourceprocessor.mapper.worker;

import android.content.ContentValues;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.util.Map;

public class PassThroughMapper extends BasicMapper {

	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> parameters) throws MapperStageException {
		ContentValues values = new ContentValues();
		if (decodedResource.getFields() != null) {
			for (Map.Entry<Object, Object> entry : decodedResource.getFields().entrySet()) {
				// Entries whose key is not a String are skipped, so a key such as an Integer never
				// becomes a column name.
				if (entry.getKey() instanceof String) values.put((String)entry.getKey(), entry.getValue().toString());
			}
		}
		
		MappedResource mappedResource = new MappedResource();
		mappedResource.setName(decodedResource.getModelName());
		mappedResource.setKey("uuid", decodedResource.getIdentifier());
		mappedResource.setFields(values);
		return mappedResource;
	}

}
