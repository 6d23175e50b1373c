package com.zalrebex.zangi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.zalrebex.zangi.core.storage.CountryStore;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Application base: holds the application context, the current dialog, the power locks, the
 * started-activity count that tells whether the app is in the background, and the country store.
 */
public class ZangiApplication extends Application {

    private static ZangiApplication instance;
    private static AlertDialog currentDialog;
    private static PowerManager.WakeLock powerLock;
    private static int startedActivities;
    private CountryStore countryStore;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    public static ZangiApplication getInstance() {
        return instance;
    }

    public synchronized CountryStore getZangiCommonStorageService() {
        if (countryStore == null) {
            countryStore = new CountryStore(this);
        }
        return countryStore;
    }

    public static AlertDialog.Builder getAlertDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    // The dialog set last is the one dismissCurrentDialog closes.
    public static void setCurrentDialog(AlertDialog dialog) {
        currentDialog = dialog;
    }

    public static void dismissCurrentDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    // True while none of the app's activities is started.
    public static boolean isAppInBackground() {
        return startedActivities <= 0;
    }

    public static boolean isDeviceScreenOn() {
        return getPowerManager().isInteractive();
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static PowerManager getPowerManager() {
        return (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    }

    // Keeps the screen on and the CPU awake during a call until releasePowerLock.
    @SuppressWarnings("deprecation")
    public static synchronized void acquirePowerLock() {
        if (powerLock == null) {
            powerLock = getPowerManager().newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "zangi:call");
            powerLock.setReferenceCounted(false);
        }
        powerLock.acquire();
    }

    public static synchronized void releasePowerLock() {
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }

    // Keeps the CPU awake for the given number of milliseconds.
    public static void acquirePartialWakeLock(int ms) {
        getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:partial").acquire(ms);
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Number of cores times the highest clock in kHz, e.g. 4 cores at 1.5 GHz give 6000000. When
     * the clock can't be read, 1 GHz is assumed.
     */
    public static int getComputingPower() {
        int maxFreq = 1000000;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            try {
                maxFreq = Integer.parseInt(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // keeps the assumed clock
        }
        return Runtime.getRuntime().availableProcessors() * maxFreq;
    }
}
