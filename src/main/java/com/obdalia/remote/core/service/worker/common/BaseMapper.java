/*
 * Resolves nested fields of a decoded resource into mapped resources, either as a list or as a
 * single object stored under a given key. Each nested decoded resource goes to the inherited
 * getMappedResourceForRelatedObject together with the shared objects map. Entries that are not
 * decoded resources are logged and skipped rather than stopping the mapping.
 */
package com.obdalia.remote.core.service.worker.common;

import com.selvara.logutils.Log;
import com.selvara.rest2.orm.mapper.worker.BaseORMMapper;
import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseMapper extends BaseORMMapper
{
	public List<MappedResource> getRelatedResourceSet(String key, DecodedResource dr, Map<String, Object> objects) throws MapperStageException
	{
		List<MappedResource> relatedResourceSet = null;
		// The field value is cast to a list without a check; a missing key gives null, and the
		// method then returns null rather than an empty list.
		List<Object> subDecodedResources = (List<Object>) dr.getFields().get(key);
		
		if (subDecodedResources != null)
		{
			// Sized to the source list, but the result can be shorter: three entries of which one
			// is a plain string give two mapped resources, in source order.
			relatedResourceSet = new ArrayList<MappedResource>(subDecodedResources.size());
			
			for (Object subDecodedResource: subDecodedResources)
			{
				if (subDecodedResource instanceof DecodedResource)
				{
					relatedResourceSet.add(getMappedResourceForRelatedObject((DecodedResource) subDecodedResource, objects));
				}
				else
				{
					Log.w(getClass().getName(), "Failed to map resource: " + subDecodedResource);
				}
			}
		}
		
		return relatedResourceSet;
	}

	public MappedResource getRelatedResource(String key, DecodedResource dr, Map<String, Object> objects) throws MapperStageException
	{
		MappedResource relatedResource = null;
		Object subDecodedResource = dr.getFields().get(key);
		
		// A missing key and an explicit null value both lead to a null result with no log entry.
		if (subDecodedResource != null)
		{
			if (subDecodedResource instanceof DecodedResource)
			{
				relatedResource = getMappedResourceForRelatedObject((DecodedResource) subDecodedResource, objects);
			}
			else
			{
				Log.w(getClass().getName(), "Failed to map resource: " + subDecodedResource);
			}
		}
		
		return relatedResource;
	}
}
