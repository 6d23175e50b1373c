package com.zalrebex.zangi.core.wrapper;

/**
 * The type under which a session hands out its native call handle (CallWrapper).
 */
public interface CallWrapperBase extends CallWrapperExtended {
}
