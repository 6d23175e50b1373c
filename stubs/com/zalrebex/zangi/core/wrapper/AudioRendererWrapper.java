// Stand-in for the native core libzangicore.so: the native handle that renders the remote side of
// a call. Media is silent here: no remote frames arrive, only the started state is kept.
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;

public class AudioRendererWrapper {

    private volatile boolean playing;

    public void attach(NativeGL20RendererYUV view) {
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
