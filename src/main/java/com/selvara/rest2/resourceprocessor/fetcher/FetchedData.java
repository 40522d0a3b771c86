/*
 * Carries the result of one fetch: an already opened InputStream together with the Uri it came
 * from, a guessed content type and optional metadata. FileFetcher and AssetFetcher each build one
 * for every Uri they fetch.
 */
package com.selvara.rest2.resourceprocessor.fetcher;

import android.net.Uri;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper for data accesses by the fetcher<br>
 * That object contains the InputStream.
 */
public class FetchedData implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Stored as given; this class never reads, copies or closes the stream.
     */
    private InputStream stream = null;
    /**
     * Both fetchers shown pass null here, so readers of the metadata must allow for null.
     */
    private Map<String,String> metadata = null;
    private String contentType = null;
    private Uri sourceUri = null;


    public FetchedData(InputStream stream, Map<String, String> metadata,
            String contentType, Uri sourceUri) {
        this.stream = stream;
        this.metadata = metadata;
        this.sourceUri = sourceUri;
        this.contentType = contentType;
    }
    public String getContentType() {
        return contentType;
    }
    /**
     * The only setter; the stream, metadata and source Uri are fixed once constructed.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    public InputStream getStream() {
        return this.stream;
    }
    public Map<String,String> getMetadata() {
        return this.metadata;
    }
    public Uri getSourceUri() {
        return sourceUri;
    }
}
