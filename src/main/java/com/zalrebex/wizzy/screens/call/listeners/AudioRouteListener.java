package com.zalrebex.wizzy.screens.call.listeners;

/**
 * Takes the video state changes of a call ("true"/"false" for the remote video, and the
 * connection quality).
 */
public interface AudioRouteListener {
    void processVideoCall(String videoState);

    void processVideoCallConnection(String videoState);
}
