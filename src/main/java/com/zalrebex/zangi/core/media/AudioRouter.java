/*
 * Passes each call straight to the AudioRouterWrapper given at construction and keeps no state, so
 * isMuted reports the wrapper's value rather than the last argument given to setMuted.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioRouterWrapper;

/**
 * Audio playback of one call (route, mute, hold), driven through its native handle. The routing
 * values are MediaRoutingType values.
 */
public class AudioRouter {

    private final AudioRouterWrapper wrapper;

    public AudioRouter(AudioRouterWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setSessionId(String sessionId) {
        wrapper.setSessionId(sessionId);
    }

    /**
     * setRoutingType and routeAudio hand the same kind of routing value to two separate wrapper
     * methods, so use the one the wrapper expects at that point of the call.
     */
    public void setRoutingType(int routingType) {
        wrapper.setRoutingType(routingType);
    }

    public void routeAudio(int routingType) {
        wrapper.routeAudio(routingType);
    }

    public void start() {
        wrapper.start();
    }

    public void stop() {
        wrapper.stop();
    }

    public void setMuted(boolean muted) {
        wrapper.setMuted(muted);
    }

    public boolean isMuted() {
        return wrapper.isMuted();
    }

    public void setHold(boolean hold) {
        wrapper.setHold(hold);
    }

    public void setPaused(boolean paused) {
        wrapper.setPaused(paused);
    }
}
