/*
 * Maps a decoded Atom feed into a MappedResource with its title, subtitle, author name, link and
 * rights as fields and its identifier as the "identifier" key. Each entry is sent back through the
 * owning stage, so it is handled by the worker registered for its own model name. The results are
 * stored as a list under the "entries" relation.
 */
package com.selvara.rest2.resourceprocessor.mapper.worker;

import android.content.ContentValues;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtomFeedMapper extends BasicMapper {

	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> parameters) throws MapperStageException {
		
		String title = (String)decodedResource.getFields().get("title");
		String subtitle = (String)decodedResource.getFields().get("subtitle");
		String authorName = (String)decodedResource.getFields().get("authorname");
		String linkHref = (String)decodedResource.getFields().get("linkhref");
		String rights = (String)decodedResource.getFields().get("rights");
		// The cast expects a list of DecodedResource; when the field is absent, the relations map
		// is returned empty.
		List<DecodedResource> entries = (List<DecodedResource>)decodedResource.getFields().get("entries");
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("subtitle", subtitle);
		values.put("authorname", authorName);
		values.put("linkhref", linkHref);
		values.put("rights", rights);
		
		Map<String, Object> relations = new HashMap<String, Object>();
		if (entries != null) {
			List<MappedResource> entriesMappedResources = new ArrayList<MappedResource>();
			for (DecodedResource entry : entries) {
				entriesMappedResources.add(getMappedResourceForRelatedObject(entry, parameters));
			}
			relations.put("entries", entriesMappedResources);
		}
		
		ContentValues keys = new ContentValues();
		keys.put("identifier", decodedResource.getIdentifier());
		
		return new MappedResource(decodedResource.getModelName(), keys, values, relations);
	}

}
