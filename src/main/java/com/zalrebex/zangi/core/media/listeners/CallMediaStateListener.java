package com.zalrebex.zangi.core.media.listeners;

/**
 * Wired headset state during a call. The screens and the session know the same two events under
 * different names, so every method has an empty default and a listener overrides the ones it
 * handles.
 */
public interface CallMediaStateListener {

    default void onHeadsetConnected2() {
    }

    default void onHeadsetDisconnected2() {
    }

    default void onHeadsetPlugged() {
    }

    default void onHeadsetUnplugged() {
    }
}
