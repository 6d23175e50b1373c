// Stand-in for the native core libzangicore.so: the native handle of a call's audio capture.
// Media is silent here: nothing is captured or sent.
package com.zalrebex.zangi.core.wrapper;

public class AudioConsumerWrapper {

    public void setSessionId(String sessionId) {
    }

    public void start() {
    }

    public void play() {
    }

    public void setPaused(boolean paused) {
    }

    public void release() {
    }
}
