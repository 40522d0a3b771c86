/*
 * Maps a decoded Atom entry into a MappedResource. Decoded fields are copied under new column
 * names, and the updated time is converted to epoch milliseconds. The identifier serves as both
 * the "identifier" key and the "uuid" field. No relations are set.
 */
package com.selvara.rest2.resourceprocessor.mapper.worker;

import android.content.ContentValues;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomEntryMapper extends BasicMapper {

	private static Logger logger = LoggerFactory.getLogger(AtomEntryMapper.class);
	
	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource,
			Map<String, Object> parameters) throws MapperStageException {
		
		// Each cast expects the decoder to have stored the field as a string; a missing field
		// gives null, and put then stores a null value instead of leaving the column out.
		String title = (String)decodedResource.getFields().get("title");
		String content = (String)decodedResource.getFields().get("summary");
		String contentType = (String)decodedResource.getFields().get("summarytype");
		String linkAlternate = (String)decodedResource.getFields().get("linkalternate");
		String rights = (String)decodedResource.getFields().get("rights");
		String linkEnclosure = (String)decodedResource.getFields().get("linkenclosure");
		String identifier = decodedResource.getIdentifier();
		String updatedAsString = (String)decodedResource.getFields().get("updated");
		
		Long updatedAsLong = null;
		// The updated date is stored as epoch milliseconds, parsed with a numeric zone offset ("Z"
		// and "+01:00", as Atom writes them, are read as "+0000" and "+0100"); a value that fails
		// to parse is logged and leaves updatedDate null instead of failing the entry.
		if (updatedAsString != null) {
			// Locale.ENGLISH keeps the parse independent of the device's default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.ENGLISH);
			try {
				// Both replaceFirst calls are anchored at the end, so only a trailing zone is
				// rewritten: "-05:00" becomes "-0500", which ZZZ accepts, and a value already
				// ending in "-0500" is left unchanged.
				updatedAsLong = sdf.parse(updatedAsString.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")).getTime();
			}
			catch (ParseException e) {
				logger.error("cannot parse updated date as long : e=" + e.getLocalizedMessage());
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", content);
		values.put("contentType", contentType);
		values.put("linkalternate", linkAlternate);
		values.put("rights", rights);
		values.put("linkenclosure", linkEnclosure);
		values.put("uuid", identifier);
		values.put("updatedDate", updatedAsLong);
		
		ContentValues keys = new ContentValues();
		keys.put("identifier", decodedResource.getIdentifier());
		
		return new MappedResource(decodedResource.getModelName(), keys, values, null);
	}

}
