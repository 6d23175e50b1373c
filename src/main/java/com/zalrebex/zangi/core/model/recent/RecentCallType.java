package com.zalrebex.zangi.core.model.recent;

/** How a call went, with the code under which it is stored and labelled. */
public enum RecentCallType {
    INCOMING(0),
    OUTGOING(1),
    MISSED(2),
    CANCELED(3),
    ZANGI_OUT(4),
    CALLBACK(5);

    private final int code;

    RecentCallType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
