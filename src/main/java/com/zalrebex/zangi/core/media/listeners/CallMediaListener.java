package com.zalrebex.zangi.core.media.listeners;

/**
 * Media and call state during a call. The screens know the same events under different names,
 * so every method has an empty default and a listener overrides the ones it handles.
 */
public interface CallMediaListener {

    /** Call media started. */
    default void onMediaReady() {
    }

    /** Call media started. */
    default void onMediaStarted() {
    }

    default void onMediaStopped() {
    }

    default void onCallStarted() {
    }

    default void onCallStopped() {
    }

    default void onCallHoldChanged() {
    }

    default void onCallResumed() {
    }

    default void onNetworkChanged() {
    }

    default void onAudioFocusChanged() {
    }
}
