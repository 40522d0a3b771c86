/*
 * Converts parsed JSON records, each with model, pk and fields keys, into DecodedResource objects.
 * process accepts one object or an array of them and wraps any JSONException in
 * DecoderStageException. Field values are decoded recursively: objects with a non-empty model
 * become nested resources, other objects become maps, arrays become lists, and a field's own JSON
 * null becomes Java null.
 */
package com.selvara.rest2.resourceprocessor.decoder.worker;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.decoder.DecoderStageException;
import com.selvara.rest2.resourceprocessor.parser.ParsedDocument;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjangoJsonDecoder extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context) throws PipelineException {
		ParsedDocument parsedDocument = (ParsedDocument) input;
		List<DecodedResource> decodedResources = new ArrayList<DecodedResource>();
		// Any other data type, such as a bare string, yields an empty list rather than an error.
		if (parsedDocument.getData() instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) parsedDocument.getData();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// A non-object element makes getJSONObject throw, which aborts decoding of the
					// whole array.
					decodedResources.add(this.getResourceFromJsonRepresentation(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {
					throw new DecoderStageException(e);
				}
			}
		} else if (parsedDocument.getData() instanceof JSONObject) {
			try {
				decodedResources.add(this.getResourceFromJsonRepresentation((JSONObject) parsedDocument.getData()));
			} catch (JSONException e) {
				throw new DecoderStageException(e);
			}
		}
		return decodedResources;
	}
	
	@SuppressWarnings("unchecked")
	private DecodedResource getResourceFromJsonRepresentation(JSONObject representation) throws JSONException {
		// A missing model or pk throws JSONException, which process wraps.
		String modelName = representation.getString("model");
		String identifier = representation.getString("pk");

		DecodedResource decodedResource = new DecodedResource();
		decodedResource.setModelName(modelName);
		decodedResource.setIdentifier(identifier);
		
		Map<Object, Object> fields = new HashMap<Object, Object>();
		// A record without a fields object still decodes, with an empty fields map.
		JSONObject jsonFields = representation.optJSONObject("fields");
		if (jsonFields != null) {
			JSONArray fieldNames = jsonFields.names();
			if (fieldNames != null) {
				for (int i = 0; i < fieldNames.length(); i++) {
					String fieldName = fieldNames.getString(i);
					Object value = null;
					JSONArray jsonArray = jsonFields.optJSONArray(fieldName);
					if (jsonArray != null) {
						List<Object> arrayValues = new ArrayList<Object>();
						// Example: tags [1, {"model":"app.tag","pk":"7","fields":{}}] gives a list
						// of 1 and a nested app.tag resource with identifier 7. Plain objects or
						// arrays inside the list are kept as raw JSON values, not turned into maps
						// or lists.
						for (int j = 0; j < jsonArray.length(); j++) {
							// only objects carrying a model are decoded as nested resources
							JSONObject arrayItem = jsonArray.optJSONObject(j);
							String itemModel = arrayItem != null ? arrayItem.optString("model") : null;
							arrayValues.add(itemModel != null && itemModel.length() > 0 ? 
												this.getResourceFromJsonRepresentation(arrayItem) :
												jsonArray.get(j));
						}
						value = arrayValues;
					}else{
						JSONObject jsonObject = jsonFields.optJSONObject(fieldName);
						if (jsonObject != null) {
							String model = jsonObject.optString("model");
							if (model !=null && model.length() > 0) {
								value = getResourceFromJsonRepresentation(jsonObject);
							} else {
								// Objects without a model go through decodeDictionary, so
								// model-bearing objects nested deeper inside them stay maps.
								value = decodeDictionary(jsonObject);
							}
						} else {
							value = jsonFields.get(fieldName);
						}
					}
					// Only the field's own value is converted; JSON nulls inside lists or maps
					// remain JSONObject.NULL.
					if (value != null && value.equals(JSONObject.NULL)) {
						value = null;
					}
					fields.put(fieldName, value);
				}
			}			
		}
		decodedResource.setFields(fields);
		return decodedResource;
	}
	
	
	@SuppressWarnings("unchecked")
	private Object decodeDictionary(JSONObject jsonObject) throws JSONException {
		Map<Object, Object> values = new HashMap<Object, Object>();
		if (jsonObject != null) {
			JSONArray names = jsonObject.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String valueKey = names.getString(i);
					JSONArray jsonArray = jsonObject.optJSONArray(valueKey);
					if (jsonArray != null) {
						values.put(valueKey, decodeArray(jsonArray));
					} else {
						JSONObject value = jsonObject.optJSONObject(valueKey);
						if (value != null) {
							values.put(valueKey, decodeDictionary(value));
						} else {
							values.put(valueKey, jsonObject.get(valueKey));
						}
					}
				}
			}
		}
		return values;
	}

	/**
	 * Counterpart of decodeDictionary for arrays, keeping element order; objects become maps and
	 * nested arrays become lists.
	 */
	private Object decodeArray(JSONArray jsonArray) throws JSONException {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0 ; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i); 
			if (jsonObject != null) {
				values.add(decodeDictionary(jsonObject));
			} else {
				JSONArray arrayValue = jsonArray.optJSONArray(i);
				if (arrayValue != null) {
					values.add(decodeArray(arrayValue));
				} else {
					values.add(jsonArray.get(i));
				}
			}
		}
		return values;
	}
}
