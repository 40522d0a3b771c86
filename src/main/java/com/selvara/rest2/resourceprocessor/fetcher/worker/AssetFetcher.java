package com.selvara.rest2.resourceprocessor.fetcher.worker;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Handles local android assets i.e. filenames prefixed by <pre>asset://</pre> <br>
 * <b>Note:</b> the Map object is set to null. Unless the contentType need to be sent along the InputStream,
 * this implementation provides no special metadata.
 */
public class AssetFetcher extends BasicStageWorker {

    private Context context = null;

    /**
     * The Context is needed to reach the AssetManager. A null is rejected here, not at fetch time.
     */
    public AssetFetcher(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context should not be null");
        this.context = context;
    }

    @Override
    public Object process(Object o, Map<String, Object> options) throws PipelineException {
        // Assumes the stage already checked the input type. A direct call with a non-Uri throws
        // ClassCastException.
        Uri uri = (Uri)o;
        try {
            String filename = this.filenameFromUri(uri);
            AssetManager am = this.context.getResources().getAssets();
            InputStream is = am.open(filename);
            return new FetchedData(
                    is,
                    null, // see class docs
                    FileFetcher.mimeTypeForFilename(uri.toString()),
                    uri);
        } catch (Resources.NotFoundException nfe) {
            throw new FetcherStageException(nfe);
        } catch (IOException ioe) {
            throw new FetcherStageException(ioe);
        }
    }

    // Keeps the part of the Uri after "asset://", folders included
    private String filenameFromUri(Uri uri) {
        String filename = uri.toString();
        int index = filename.indexOf("://");
        if (index >= 0)
            filename = filename.substring(index+3);
        return filename;
    }
}
