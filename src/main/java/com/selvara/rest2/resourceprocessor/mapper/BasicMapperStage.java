/*
 * Turns decoded resources into mapped resources by choosing a worker for each resource from its
 * model name. A single DecodedResource gives one result. A collection gives an ArrayList with one
 * result per element, in iteration order, and an empty collection gives an empty list.
 */
package com.selvara.rest2.resourceprocessor.mapper;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.worker.PassThroughMapper;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class BasicMapperStage extends BasicStage {

	@Override
	protected Class<?> getExpectedInputClass() {
		return DecodedResource.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> parameters) throws PipelineException {
		Object result = null;
		
		if (input instanceof Collection) {
			Collection<DecodedResource> inputCollection = (Collection)input;
			Collection<Object> outputCollection = new ArrayList<Object>();
			result = outputCollection;
			// Each element is cast to DecodedResource as the loop reads it, so an element of
			// another type ends the loop with a ClassCastException.
			for (DecodedResource decodedResource : inputCollection) {
				outputCollection.add(processDecodedResource(decodedResource, parameters));
			}
		}
		else {
			DecodedResource singleInput = (DecodedResource)input;
			result = processDecodedResource(singleInput, parameters);
		}
		
		return result;
	}

	public Object processDecodedResource(DecodedResource decodedResource, Map<String, Object> parameters) throws PipelineException {
		// keyToWorkers is filled by register in the parent stage, so a model name registered
		// there, such as "atom.feed" in DefaultMapperStage, selects that worker.
		StageWorker worker = keyToWorkers.get(decodedResource.getModelName());
		// Models without a registered worker are mapped field by field
		if (worker == null) worker = new PassThroughMapper();
		return worker.process(decodedResource, parameters);
	}

	
}
