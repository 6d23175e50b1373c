package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * A call event as the call screens get it: the session, what happened, the caller and the extra
 * text of the call core's event.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {

    /** The extra key of these events; the same key as EXTRA_ARGS / EXTRA_EVENT_ARGS. */
    public static final String EXTRA_UI_ARGS = EXTRA_ARGS;

    private final String sessionId;
    private final UiEventType eventType;
    private final String callerId;
    private final String phrase;

    public ZangiUIEventArgs(String sessionId, UiEventType eventType, String callerId, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.callerId = callerId;
        this.phrase = phrase;
    }

    private ZangiUIEventArgs(Parcel in) {
        sessionId = in.readString();
        eventType = UiEventType.valueOf(in.readString());
        callerId = in.readString();
        phrase = in.readString();
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(callerId);
        dest.writeString(phrase);
    }

    public String getSessionId() {
        return sessionId;
    }

    public UiEventType getEventType() {
        return eventType;
    }

    public String getPhrase() {
        return phrase;
    }
}
