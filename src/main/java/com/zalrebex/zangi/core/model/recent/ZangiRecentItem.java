package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

import com.zalrebex.zangi.core.media.MediaType;

/**
 * One call in the call history: number, kind, media (audio or video), and start and end times in ms
 * (end 0 until a talked call ends).
 */
public class ZangiRecentItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private RecentCallType callType = RecentCallType.OUTGOING;
    private MediaType mediaType = MediaType.Audio;
    private long startTime;
    private long endTime;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public RecentCallType getCallType() {
        return callType;
    }

    public void setCallType(RecentCallType callType) {
        this.callType = callType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The time of the call (its start). */
    public void setTime(long time) {
        this.startTime = time;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** The length in ms of a call that was talked and has ended; 0 for any other. */
    public long getDuration() {
        return endTime != 0 ? endTime - startTime : 0;
    }
}
