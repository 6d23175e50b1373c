package com.zalrebex.zangi.core.signal;

/**
 * The connection of a call session to its peer.
 */
public class SessionInfo {

    public enum Status {
        CONNECTING,
        CONNECTED,
        TERMINATED
    }
}
