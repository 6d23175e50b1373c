package com.zalrebex.zangi.core.wrapper;

/**
 * Media of a call as the native core reports it for an incoming call.
 */
public enum RtmpMediaType {
    rtmp_media_audio,
    rtmp_media_video,
    rtmp_media_audiovideo
}
