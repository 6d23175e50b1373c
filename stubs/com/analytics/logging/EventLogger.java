// Stand-in for the event-logging SDK that the app imports as com.analytics.logging / .events / .sdk: log(String,
// LogLevel) records a named event. Nothing is sent; the event goes to the Android log.
package com.analytics.logging;

import android.util.Log;

public final class EventLogger {

    public static void log(String event, LogLevel level) {
        Log.i("EventLogger", level + ": " + event);
    }
}
