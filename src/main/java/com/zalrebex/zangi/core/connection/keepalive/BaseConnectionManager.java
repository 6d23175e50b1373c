package com.zalrebex.zangi.core.connection.keepalive;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Base of the engine parts that work with the application context.
 */
public abstract class BaseConnectionManager {
    protected Context context = ZangiApplication.getContext();
}
