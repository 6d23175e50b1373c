package com.zalrebex.zangi.core.connection;

/**
 * A part of the engine that is started and stopped with it. Both return false on failure.
 */
public interface BaseService {
    boolean start();

    boolean stop();
}
