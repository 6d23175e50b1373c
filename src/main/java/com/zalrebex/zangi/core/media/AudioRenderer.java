package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.wrapper.AudioRendererWrapper;

/**
 * Renders the remote side of one call, the remote video included, driven through its native
 * handle.
 */
public class AudioRenderer {

    private final AudioRendererWrapper wrapper;

    public AudioRenderer(AudioRendererWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void attach(Context context, NativeGL20RendererYUV view) {
        wrapper.attach(view);
    }

    public void start() {
        wrapper.start();
    }

    public void pause() {
        wrapper.pause();
    }

    public void release() {
        wrapper.release();
    }

    public boolean isPlaying() {
        return wrapper.isPlaying();
    }
}
