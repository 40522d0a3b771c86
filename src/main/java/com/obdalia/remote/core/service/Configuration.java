/*
 * Holds the resource ids of the back-end settings and turns each one into a string only when a
 * getter is called, through the context that IMA.getContext() returns. Values therefore follow the
 * current resources, and that context must be available at call time. One instance is shared as
 * the current configuration: it starts as production, and setCurrent replaces it for every later
 * call to getCurrent. Host names come back parsed as Uri, and the other settings come back as
 * plain strings.
 */
package com.obdalia.remote.core.service;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.obdalia.remote.core.IMA;
import com.obdalia.remote.core.R;

/**
 * The back end the app talks to. Each value is a setting in the resources, read through
 * IMA.getContext() when asked for.
 */
public class Configuration {

    public static final Configuration production = new Configuration(R.string.production_host_name,
            R.string.production_cgu_host_name, R.string.production_availability_host_name,
            R.string.production_availability_path, R.string.production_api_key, R.string.production_api_secret);

    /**
     * Never null, because it starts as production and setCurrent only ever stores an instance that
     * already exists.
     */
    private static Configuration current = production;

    /**
     * These six fields are Android string resource ids, not the values themselves; setting
     * resolves them again on each call.
     */
    private final int hostName;
    private final int cguHostName;
    private final int availabilityHostName;
    private final int availabilityPath;
    private final int apiKey;
    private final int apiSecret;

    private Configuration(int hostName, int cguHostName, int availabilityHostName, int availabilityPath, int apiKey, int apiSecret) {
        this.hostName = hostName;
        this.cguHostName = cguHostName;
        this.availabilityHostName = availabilityHostName;
        this.availabilityPath = availabilityPath;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @NonNull
    public static Configuration getCurrent() {
        return current;
    }

    public void setCurrent() {
        current = this;
    }

    public Uri getHostName() {
        return Uri.parse(setting(hostName));
    }

    public Uri getCguHostName() {
        return Uri.parse(setting(cguHostName));
    }

    public Uri getAvailabilityHostName() {
        return Uri.parse(setting(availabilityHostName));
    }

    public String getAvailabilityPath() {
        return setting(availabilityPath);
    }

    public String getApiKey() {
        return setting(apiKey);
    }

    public String getApiSecret() {
        return setting(apiSecret);
    }

    private static String setting(int id) {
        return IMA.getContext().getString(id);
    }
}
