package com.zalrebex.zangi.core.media.listeners;

/**
 * Audio route changes during a call (bluetooth, headset, speaker). The screens and the session
 * know the same events under different names, so every method has an empty default and a
 * listener overrides the ones it handles.
 */
public interface CallMediaEventListener {

    default void onAudioRoutedToBluetooth() {
    }

    default void onAudioRoutedToHeadset() {
    }

    default void onAudioRoutedToSpeaker() {
    }

    /** A bluetooth route became available. */
    default void onAudioRouteStart() {
    }

    /** A bluetooth route became available. */
    default void onAudioRouteReady() {
    }

    /** A bluetooth route became available. */
    default void onBluetoothAvailable() {
    }

    /** The bluetooth route went away. */
    default void onAudioRouteReset() {
    }

    /** The bluetooth route went away. */
    default void refreshSpeakerState() {
    }

    /** The bluetooth route went away. */
    default void onBluetoothUnavailable() {
    }

    default void onBluetoothSelected() {
    }

    default void onSpeakerSelected() {
    }

    default void onAudioRouteChanged() {
    }
}
