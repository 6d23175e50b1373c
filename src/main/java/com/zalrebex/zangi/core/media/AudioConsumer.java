/*
 * Forwards each call to the AudioConsumerWrapper it was built with and keeps no state of its own,
 * so any effect or order of calls the capture needs lies in that wrapper.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;

/**
 * Audio capture of one call, driven through its native handle.
 */
public class AudioConsumer {

    private final AudioConsumerWrapper wrapper;

    public AudioConsumer(AudioConsumerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setSessionId(String sessionId) {
        wrapper.setSessionId(sessionId);
    }

    public void start() {
        wrapper.start();
    }

    public void play() {
        wrapper.play();
    }

    /**
     * pause, resume and setPaused all end in the wrapper's setPaused, so they are interchangeable.
     */
    public void pause() {
        wrapper.setPaused(true);
    }

    public void resume() {
        wrapper.setPaused(false);
    }

    public void setPaused(boolean paused) {
        wrapper.setPaused(paused);
    }

    public void release() {
        wrapper.release();
    }
}
