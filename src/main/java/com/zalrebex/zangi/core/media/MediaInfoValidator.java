package com.zalrebex.zangi.core.media;

import java.io.Serializable;

/**
 * Media description that comes with a call event of the native core. An event without one, or
 * with one that names no media, carries no usable call.
 */
public class MediaInfoValidator implements Serializable {

    private final MediaType mediaType;

    public MediaInfoValidator(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static boolean isValid(MediaInfoValidator info) {
        return info != null && info.mediaType != null;
    }
}
