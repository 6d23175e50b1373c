/*
 * On any broadcast it receives, waits two seconds and then sends two heartbeat broadcast actions
 * through the receiving context, logging that they were sent.
 */
package com.zalrebex.wizzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.utils.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The Handler posts to the looper of the thread running onReceive. The context is captured
        // as final so the delayed runnable can still send the broadcasts after onReceive returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                context.sendBroadcast(intent);
                intent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
                context.sendBroadcast(intent);
                Logger.d(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
    }

}
