package com.selvara.rest2.resourceprocessor.fetcher;

import android.content.Context;

import com.selvara.rest2.resourceprocessor.fetcher.worker.AssetFetcher;
import com.selvara.rest2.resourceprocessor.fetcher.worker.FileFetcher;

/**
 * Provides a default Fetcher Stage.
 * Default workers :
 * - FileFetcher will handle the "file" scheme
 * - AssetFetcher will handle the "asset" scheme if a Context is available.
 */
public class DefaultFetcherStage extends BasicFetcherStage {

    /**
     * Without a Context only "file" gets a worker, so "asset" Uris fail in process with no worker
     * found.
     */
    public DefaultFetcherStage() {
        this(null);
    }

    public DefaultFetcherStage(Context ctx) {
        registerDefaultWorkers(ctx);
    }


    /**
     * A null context skips the asset worker, because AssetFetcher rejects a null Context in its
     * constructor.
     */
    public void registerDefaultWorkers(Context context) {
        // file:// handler
        this.register(new FileFetcher(), "file");
        // asset:// handler
        if (context != null)
            this.register(new AssetFetcher(context), "asset");
    }

}
