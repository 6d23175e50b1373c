// Stand-in for the native core libzangicore.so: the native handle of a call's camera. No camera is
// opened and nothing is sent; the state is kept and the capture size is a fixed 640x480.
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;

public class VideoProducerWrapper {

    private boolean started;
    private boolean enabled = true;
    private boolean paused;

    public synchronized int configure(boolean on, int orientation) {
        enabled = on;
        return 0;
    }

    public void attachPreview(MyProxyVideoProducerPreview preview) {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isSending() {
        return started && enabled && !paused;
    }

    public synchronized void release() {
        started = false;
    }

    public int getWidth() {
        return 640;
    }

    public int getHeight() {
        return 480;
    }
}
