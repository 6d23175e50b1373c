package com.zalrebex.zangi.core.connection;

/**
 * A service that can report whether it is running and be stopped.
 */
public interface ManagedService {
    boolean isRunning();

    boolean stop();
}
