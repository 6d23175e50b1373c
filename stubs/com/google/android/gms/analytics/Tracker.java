// Stand-in for Google Play services Analytics' Tracker, with the obfuscated method names the app calls:
// a(String) sets the screen name, a(Map) sends a hit. Nothing leaves the device: a hit goes to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        Log.d("Tracker", "hit on screen " + screenName + ": " + hit);
    }
}
