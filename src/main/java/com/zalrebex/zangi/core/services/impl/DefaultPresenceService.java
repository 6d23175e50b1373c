/*
 * Sends the user's online status to the server through the engine's config service, but only
 * between start and stop and while messaging is connected.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.services.PresenceService;

/**
 * Publishes the user's own online status while started and registered.
 */
public class DefaultPresenceService implements PresenceService {

    private boolean started;

    @Override
    public boolean start() {
        started = true;
        publishPresence();
        return true;
    }

    @Override
    public boolean stop() {
        started = false;
        return true;
    }

    @Override
    public void publishPresence() {
        EngineManager engine = EngineManager.getInstance();
        // start publishes at once; calls made before start, after stop or while messaging is
        // disconnected send nothing.
        if (started && engine.getMessagingService().isConnected()) {
            engine.getConfigService().sendOwnOnlineStatus();
        }
    }
}
