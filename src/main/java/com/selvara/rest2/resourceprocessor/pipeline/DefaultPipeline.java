/*
 * Pipeline preloaded with five stages run in order: fetch, parse, decode, map, merge. Each is
 * registered under a public tag, so a caller can swap one out with add(stage, TAG) and keep its
 * position.
 */
package com.selvara.rest2.resourceprocessor.pipeline;

import android.content.Context;

import com.selvara.rest2.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.rest2.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.rest2.resourceprocessor.mapper.DefaultMapperStage;
import com.selvara.rest2.resourceprocessor.merger.DefaultMergerStage;
import com.selvara.rest2.resourceprocessor.parser.DefaultParserStage;

public class DefaultPipeline extends BasicPipeline {
	
	public final static String FETCHER_TAG = "DefaultPipeline.FETCHER_TAG";
	public final static String PARSER_TAG = "DefaultPipeline.PARSER_TAG";
	public final static String DECODER_TAG = "DefaultPipeline.DECODER_TAG";
	public final static String MAPPER_TAG = "DefaultPipeline.MAPPER_TAG";
	public final static String MERGER_TAG = "DefaultPipeline.MERGER_TAG";

	
	public DefaultPipeline(){
		// Passes a null Android context on to the fetcher stage.
		this(null);
	}
	
	public DefaultPipeline(Context applicationContext){
		buildPipeline(applicationContext);
	}
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	protected void buildPipeline(Context applicationContext) {
		DefaultFetcherStage fetcherStage = new DefaultFetcherStage(applicationContext);
		DefaultParserStage parserStage = new DefaultParserStage();
		DefaultDecoderStage decoderStage = new DefaultDecoderStage();
		DefaultMapperStage mapperStage = new DefaultMapperStage();
		DefaultMergerStage mergerStage = new DefaultMergerStage();		
		// The order of these add calls is the run order, because PipelineContext walks stages by
		// list index.
		add(fetcherStage, FETCHER_TAG);
		add(parserStage, PARSER_TAG);
		add(decoderStage, DECODER_TAG);
		add(mapperStage, MAPPER_TAG);
		add(mergerStage, MERGER_TAG);
	}

}
