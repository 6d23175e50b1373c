/*
 * Tracks whether the app is registered with the server by listening for registration broadcasts
 * between start and stop, and answers whether it is online from the system connectivity service. A
 * successful registration sets the registered flag and publishes presence; a registration or
 * connection failure clears it. A keep-alive round runs a KeepAliveTask on a new thread, only
 * while the manager is started and online: at start, on wake-up and on coming to the foreground.
 * The background flag and the power value decide the check phases reported to callers.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The connection state: the device network, the registration that the server confirms through
 * ACTION_REGISTRATION_CHANGED (the user's presence is published on it), the foreground or
 * background mode and the keep-alive rounds.
 */
public class ConnectionManager implements AppSettings {

    private static final String TAG = ConnectionManager.class.getCanonicalName();
    private final Context context = ZangiApplication.getContext();
    /**
     * Volatile so that flags written by the broadcast receiver or by start and stop are seen by
     * unsynchronized readers on other threads.
     */
    private volatile boolean started;
    private volatile boolean registered;
    /**
     * Starts as true, so the first check phase stays off until setBackgroundState(false) is
     * called.
     */
    private volatile boolean background = true;
    /**
     * Extra milliseconds added to both check-phase durations; within this class it is written only
     * through the package-private setPower.
     */
    private volatile long power;
    private BroadcastReceiver registrationReceiver;

    @Override
    public synchronized boolean start() {
        if (!started) {
            started = true;
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    // An intent without args is ignored; any event type other than the three below
                    // leaves registered as it is but is still logged.
                    if (args != null) {
                        RegistrationEventType type = args.getEventType();
                        if (type == RegistrationEventType.REGISTRATION_OK) {
                            registered = true;
                            EngineManager.getInstance().getPresenceService().publishPresence();
                        } else if (type == RegistrationEventType.REGISTRATION_NOK
                                || type == RegistrationEventType.CONNECTION_NOK) {
                            registered = false;
                        }
                        Logger.debug(TAG, "registration " + type);
                    }
                }
            };
            context.registerReceiver(registrationReceiver,
                    new IntentFilter("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED"));
            // A registration made before this listened is asked for again by a keep-alive round.
            onWakeUp();
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (started) {
            // Clearing registered here makes isConnected false at once, since no later broadcast
            // will reach this manager.
            started = false;
            registered = false;
            context.unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return registered;
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public boolean isEnabled() {
        // A stopped manager reports disabled even when the network is up, which keeps onWakeUp and
        // applyBackgroundState from starting rounds.
        return started && isOnline();
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public boolean isNetworkAvailable() {
        return isOnline();
    }

    @Override
    public void setBackgroundState(boolean background) {
        this.background = background;
    }

    // Coming to the foreground runs a keep-alive round at once, so a lost registration is renewed.
    @Override
    public void applyBackgroundState(boolean background) {
        // Only the argument is used; the stored background flag is not changed here, so
        // setBackgroundState has to be called on its own.
        if (!background && isEnabled()) {
            onWakeUp();
        }
    }

    @Override
    public long getPower() {
        return power;
    }

    void setPower(long power) {
        this.power = power;
    }

    @Override
    public void shutdown() {
        registered = false;
    }

    @Override
    public void onWakeUp() {
        if (isEnabled()) {
            // Each call starts its own thread, so two wake-ups close together run two tasks.
            new Thread(new KeepAliveTask(), "keep-alive").start();
        }
    }

    // In the foreground and online, the first phase waits for the registration before the user
    // is told that the app is connecting.
    @Override
    public boolean isFirstCheckPhaseEnabled() {
        return isOnline() && !background;
    }

    @Override
    public long getFirstCheckPhaseActualDuration() {
        // With power 500 the first phase lasts 2500 ms and the second 20500 ms.
        return 2000L + power;
    }

    @Override
    public long getSecondCheckPhaseActualDuration() {
        return 20000L + power;
    }
}
