// Stand-in for the event-logging SDK's log level (see EventLogger): only the level the app uses.
package com.analytics.logging;

public enum LogLevel {
    Info
}
