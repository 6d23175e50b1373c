package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.MediaService;

/**
 * Call media lives in each call session; this service only takes part in the engine's start and
 * stop.
 */
public class DefaultMediaService implements MediaService {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
