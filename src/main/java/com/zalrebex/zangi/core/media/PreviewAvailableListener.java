package com.zalrebex.zangi.core.media;

/**
 * Told when the local camera preview has a surface to draw on.
 */
public interface PreviewAvailableListener {

    void onPreviewAvailable();
}
