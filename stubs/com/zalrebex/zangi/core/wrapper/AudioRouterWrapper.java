// Stand-in for the native core libzangicore.so: the native handle of a call's audio playback.
// Media is silent here; only the mute state is kept.
package com.zalrebex.zangi.core.wrapper;

public class AudioRouterWrapper {

    private volatile boolean muted;

    public void setSessionId(String sessionId) {
    }

    public void setRoutingType(int routingType) {
    }

    public void routeAudio(int routingType) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setHold(boolean hold) {
    }

    public void setPaused(boolean paused) {
    }
}
