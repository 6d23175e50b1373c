/*
 * Application subclass that creates Google Analytics trackers on first request and caches one per
 * TrackerType. It runs three library calls before the base onCreate and broadcasts an app-specific
 * action when the system reports low memory.
 */
package com.zalrebex.wizzy;

import android.content.Intent;

import com.a.a.v;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ZangiMainApplication extends ZangiApplication {
    private static final String TAG = ZangiMainApplication.class.getCanonicalName();

    public ZangiMainApplication() {
        Logger.info(TAG, "ZangiMainApplication");
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final int MINT_LOG_LINES_COUNT = 1000;

    private Map<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();

    /**
     * synchronized keeps two threads from creating separate trackers for the same type.
     * APP_TRACKER uses the app_tracker configuration and any other type uses global_tracker.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        // Load the AsyncTask class early
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        // These three calls run before super.onCreate(), so they take effect ahead of the base
        // application's own setup.
        v.a(this, MINT_API_KEY);
        v.a(true);
        v.a(MINT_LOG_LINES_COUNT);
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The broadcast goes out after the base class has handled the callback, and it is not
        // limited to a package.
        sendBroadcast(new Intent("com.zalrebex.wizzy.APPLICATION_LOW_MEMORY"));
        Logger.error(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
    }
}
