package com.zalrebex.zangi.core.wrapper;

/**
 * A call as the session layer sees it: identified by the session id that the native core gave it.
 */
public interface CallWrapperExtended {

    String getSessionId();
}
