package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.media.MediaInfoValidator;

/**
 * A call event of the call core: the session it is about, what happened, the media of the call
 * (none for events that carry no call) and an extra text (a reason, a code, "1"/"0" for VIDEO_ON).
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {

    private final String sessionId;
    private final InviteEventType eventType;
    private final MediaInfoValidator mediaInfo;
    private final String extra;

    public ZangiInviteEventArgs(String sessionId, InviteEventType eventType, MediaInfoValidator mediaInfo, String extra) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaInfo = mediaInfo;
        this.extra = extra;
    }

    private ZangiInviteEventArgs(Parcel in) {
        sessionId = in.readString();
        eventType = InviteEventType.valueOf(in.readString());
        mediaInfo = (MediaInfoValidator) in.readSerializable();
        extra = in.readString();
    }

    public static final Creator<ZangiInviteEventArgs> CREATOR = new Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            return new ZangiInviteEventArgs(in);
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeSerializable(mediaInfo);
        dest.writeString(extra);
    }

    public String getSessionId() {
        return sessionId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public MediaInfoValidator getMediaInfo() {
        return mediaInfo;
    }

    public String getExtra() {
        return extra;
    }
}
