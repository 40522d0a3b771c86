package com.selvara.rest2.resourceprocessor.fetcher;

import android.net.Uri;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.util.Map;

/**
 * Base class for Fetchers <br>
 * A Fetcher is responsible for the loading of data
 * The input should be a Uri.
 * The output is whatever the worker registered for the Uri scheme returns.
 * <p>
 * A Fetcher can register mutiples sub-fetchers in charge of fetching data
 * depending on the URI scheme
 */
public class BasicFetcherStage extends BasicStage {

    /**
     * Picks the worker registered for the Uri's scheme and hands it the Uri unchanged. A non-Uri
     * input or an unregistered scheme throws RuntimeException, not PipelineException, so a caller
     * catching only PipelineException will not see either case.
     */
    @Override
    public Object process(Object input, Map<String, Object> options) throws PipelineException
    {
        Uri uri = null;
        StageWorker worker = null;
        if (!(input instanceof Uri)) {
            throw new RuntimeException("Invalid input type - expected Uri");
        }
        uri = (Uri)input;
        worker = keyToWorkers.get(uri.getScheme());
        if (worker != null) {
            return worker.process(uri, options);
        } else {
            throw new RuntimeException("cannot find a worker to fetch data with scheme: "+uri.getScheme());
        }
    }


}
