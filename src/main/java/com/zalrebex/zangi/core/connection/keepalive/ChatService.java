/*
 * Downloads and unpacks the preset chat backgrounds, and fetches their version, on a single
 * background thread, so the jobs run one at a time in call order. Results reach the app only as
 * broadcasts posted to the main thread. setUrl must be called before start; otherwise start
 * returns false and does nothing.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.BackgroundService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The preset chat backgrounds: asks the server for their version (answered as ACTION_BACKGROUND_VERSION)
 * and downloads their archive from the address set into the backgrounds directory (ACTION_DOWNLOAD_COMPLETE).
 */
public class ChatService implements BackgroundService {

    private static final String TAG = ChatService.class.getCanonicalName();
    private static final String VERSION_URL = "https://api.voipservice.example/backgrounds/version";

    /**
     * There is one thread, so a version request queued after start waits for the download to
     * finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The archive address that start uses; null until setUrl is called.
     */
    private String url;

    @Override
    public boolean start() {
        // Copied so the queued task uses the address current when start was called.
        final String from = url;
        if (from == null) {
            return false;
        }
        // start returns true once the download is queued, not when it finishes.
        worker.execute(() -> {
            try {
                byte[] zip = DefaultGroupService.get(from);
                if (zip != null) {
                    DefaultGroupService.unzip(zip, new File(StoragePaths.backgroundDirectory));
                }
            } catch (IOException e) {
                Logger.error(TAG, "Backgrounds not downloaded", e);
            }
            // Sent after success, after failure and when get returns null, so a waiting screen
            // always hears back.
            tell(new Intent(AppConstants.ACTION_DOWNLOAD_COMPLETE));
        });
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void requestVersion() {
        worker.execute(() -> {
            try {
                byte[] version = DefaultGroupService.get(VERSION_URL);
                if (version != null) {
                    // The version is the response text with whitespace trimmed; no broadcast is
                    // sent when get returns null or an IO error occurs.
                    tell(new Intent(AppConstants.ACTION_BACKGROUND_VERSION).putExtra(AppConstants.EXTRA_BACKGROUND_VERSION, new String(version, "UTF-8").trim()));
                }
            } catch (IOException e) {
                Logger.error(TAG, "No background version", e);
            }
        });
    }

    /** Broadcasts from the main thread, so that a screen that asked while starting has its receiver in place. */
    private static void tell(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> ZangiApplication.getContext().sendBroadcast(intent));
    }
}
