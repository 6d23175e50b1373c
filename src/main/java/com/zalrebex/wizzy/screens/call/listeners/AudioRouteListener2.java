package com.zalrebex.wizzy.screens.call.listeners;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/**
 * A call screen that the call activity hands each UI event of the current call.
 */
public interface AudioRouteListener2 {
    void onUiEvent(ZangiUIEventArgs args);
}
