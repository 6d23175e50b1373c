package com.zalrebex.zangi.core.utils;

import java.util.Timer;

/**
 * A java.util.Timer whose (daemon) thread carries a name, so it can be told apart in thread dumps.
 */
public class NamedTimer extends Timer {

    public NamedTimer(String name) {
        super(name, true);
    }
}
