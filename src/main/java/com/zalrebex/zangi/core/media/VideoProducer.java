/*
 * Delegates each call to the VideoProducerWrapper given at construction and holds no state; width,
 * height and isSending are read from the wrapper on every call.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;

/**
 * The camera of one video call, driven through its native handle.
 */
public class VideoProducer {

    private final VideoProducerWrapper wrapper;

    public VideoProducer(VideoProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Returns the wrapper's int result unchanged.
     */
    public int configure(boolean on, int orientation) {
        return wrapper.configure(on, orientation);
    }

    /**
     * The context is not passed on; only the preview view reaches the wrapper.
     */
    public void attachPreview(MyProxyVideoProducerPreview preview, Context context) {
        wrapper.attachPreview(preview);
    }

    public void start() {
        wrapper.start();
    }

    /**
     * Same as setPaused(false); there is no pause method, so pausing goes through setPaused(true).
     */
    public void resume() {
        wrapper.setPaused(false);
    }

    public void setPaused(boolean paused) {
        wrapper.setPaused(paused);
    }

    public void setEnabled(boolean enabled) {
        wrapper.setEnabled(enabled);
    }

    public boolean isSending() {
        return wrapper.isSending();
    }

    public void release() {
        wrapper.release();
    }

    public int getWidth() {
        return wrapper.getWidth();
    }

    public int getHeight() {
        return wrapper.getHeight();
    }
}
