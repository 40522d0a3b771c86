/*
 * Base for mapper workers: process checks the input type and passes it to getMappedResource, which
 * each subclass implements. The related-object helpers send a resource back through the stage
 * returned by getStage(), so nested resources are mapped by whichever worker that stage picks for
 * their model name. Pipeline failures from that call come back wrapped in MapperStageException.
 */
package com.selvara.rest2.resourceprocessor.mapper.worker;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

public abstract class BasicMapper extends BasicStageWorker {
	
	public Object process(Object input, Map<String, Object> parameters) throws PipelineException {
		// A wrong input type raises an unchecked RuntimeException, not a PipelineException.
		if (!(input instanceof DecodedResource)) throw new RuntimeException("Invalid input type - expected DecodedResource");
		return getMappedResource((DecodedResource)input, parameters);
	}
	
	public abstract MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> parameters) throws MapperStageException;

	public final MappedResource getMappedResourceForRelatedObject(DecodedResource decodedResource, Map<String, Object> parameters) throws MapperStageException {
		try {
			return (MappedResource)getStage().process(decodedResource, parameters);
		} catch (PipelineException e) {
			throw new MapperStageException(e);
		}
	}
	
	public final MappedResource getMappedResourceForRelatedObject(String modelName, String identifier, Map<String, Object> parameters) throws MapperStageException {
		// Builds a resource with only a model name and an identifier and null fields, so the
		// chosen worker sees no field data.
		DecodedResource inputDecodedResource = new DecodedResource();
		inputDecodedResource.setIdentifier(identifier);
		inputDecodedResource.setModelName(modelName);
		inputDecodedResource.setFields(null);
		try {
			return (MappedResource)getStage().process(inputDecodedResource, parameters);
		} catch (PipelineException e) {
			throw new MapperStageException(e);
		}
	}
	
}
