package com.obdalia.remote.core;

import com.obdalia.remote.core.service.Configuration;
import com.obdalia.remote.core.service.IMAService;

public class FlavorConfiguration {

    /**
     * Change this method to change the configuration
     */
    public static void configure() {
        // Called only for its side effect; the returned instance is not used.
        IMAService.getInstance();
        // Later code reads this through Configuration.getCurrent().
        Configuration.production.setCurrent();
    }
}
