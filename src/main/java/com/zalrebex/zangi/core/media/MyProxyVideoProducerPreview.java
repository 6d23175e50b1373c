/*
 * A TextureView that registers itself as its own surface listener in both constructors and reports
 * only that a surface became available, through the public prevAvail field; size changes and frame
 * updates are ignored.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The local camera preview of a video call. prevAvail is told each time the preview gets its
 * surface.
 */
public class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Set from outside and may stay null, in which case a new surface goes unreported.
     */
    public PreviewAvailableListener prevAvail;

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Read once into a local, so the null check and the call use the same listener even if the
        // field is replaced meanwhile.
        PreviewAvailableListener listener = prevAvail;
        if (listener != null) {
            listener.onPreviewAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
