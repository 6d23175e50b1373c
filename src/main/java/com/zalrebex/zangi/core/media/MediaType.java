package com.zalrebex.zangi.core.media;

/**
 * Media of a call session.
 */
public enum MediaType {
    Audio,
    Video,
    AudioVideo
}
