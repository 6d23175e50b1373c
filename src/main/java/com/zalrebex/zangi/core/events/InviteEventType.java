package com.zalrebex.zangi.core.events;

/** What happened to a call session, as the call core reports it. */
public enum InviteEventType {
    INCOMING,
    INPROGRESS,
    OUTGOING,
    RINGING,
    EARLY_MEDIA,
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
    CLOSE_ANSWERING,
    CLOSE_CALL_RESULT,
    TERMWAIT,
    TERMINATED
}
