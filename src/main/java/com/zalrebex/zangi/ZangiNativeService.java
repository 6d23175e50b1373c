/*
 * Base for the app's long-running service. A static flag records whether an instance is alive
 * between onCreate and onDestroy, started services are sticky, and binding returns no binder.
 */
package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running service. isRunning is true from onCreate to onDestroy.
 */
public abstract class ZangiNativeService extends Service {

    /**
     * Static, so isRunning can be asked without holding the service.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
