/*
 * Flattens a mapped resource into one Android ContentValues row: its name under "resourceName",
 * then its keys and fields, then one text column per relation. A relation holding a collection
 * becomes a comma-joined list of each related resource's first key name. A single related resource
 * becomes the text of its keys.
 */
package com.selvara.rest2.resourceprocessor.merger.worker;

import android.content.ContentValues;

import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Collection;
import java.util.Map;

public class ContentValuesMerger extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context)
			throws PipelineException {
		MappedResource scope = (MappedResource)input;
		ContentValues contentValues = new ContentValues();
		contentValues.put("resourceName", scope.getName());
		// Keys go in before fields, so a field named like a key, or like "resourceName",
		// overwrites it.
		contentValues.putAll(scope.getKeys());
		contentValues.putAll(scope.getFields());
		if (scope.getRelations()!=null){
			for (Map.Entry<String, Object> entry: scope.getRelations().entrySet()){
				if (entry.getValue() instanceof Collection){
					@SuppressWarnings("unchecked")
					Collection<MappedResource> mappedScopes = (Collection)entry.getValue();
					StringBuffer sb = new StringBuffer();
					for (MappedResource mappedScope: mappedScopes){
						// The comma goes only between entries: names "a" and "b" give "a,b", and
						// an empty collection stores an empty string.
						if (sb.length()!=0)
							sb.append(",");
						// name of the first key of the related resource
						sb.append(mappedScope.getKeys().valueSet().iterator().next().getKey());
					}
					contentValues.put(entry.getKey(), sb.toString());
				} else {
					MappedResource mappedScope = (MappedResource)entry.getValue();
					contentValues.put(entry.getKey(), mappedScope.getKeys().toString());					
				}
			}
		}
		return contentValues;
	}

}
