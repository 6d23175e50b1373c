package com.zalrebex.zangi.core.events;

/** What the call screens are told about a call session. */
public enum UiEventType {
    INCOMING,
    OUTGOING,
    RINGING,
    CONNECTED,
    INFO,
    RESULT_CALL,
    AUDIO,
    NO_AUDIO,
    MEDIA_UPDATED,
    POOR_CONNECTION,
    VIDEO_ON,
    REMOTE_HOLD,
    REMOTE_RESUME,
    LOCAL_HOLD_OK,
    LOCAL_RESUME_OK,
    BUSY,
    FAILED,
    NOCREDIT,
    REQUEST_TIME_OUT,
    UNAVAILABLE,
    CLOSE_ANSWERING_OUTGOING,
    CLOSE_ANSWERING_INCOMING,
    CLOSE_CALL_RESULT,
    TERMWAIT,
    TERMINATED
}
