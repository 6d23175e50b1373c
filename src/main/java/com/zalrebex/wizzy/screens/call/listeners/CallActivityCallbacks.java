package com.zalrebex.wizzy.screens.call.listeners;

/**
 * The call activity: switches from the video screen back to the audio in-call screen.
 */
public interface CallActivityCallbacks {
    void processInCall();
}
