/*
 * Runs on each alarm firing and, on IntentService's worker thread, tells the messaging service
 * from NotificationEngine.getInstance2() to wake up. BGMODE names the extra that AlarmReceiver
 * puts on its alarm intents.
 */
package com.zalrebex.wizzy.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.utils.Logger;

public class SchedulingService extends IntentService {

	public static final String TAG = SchedulingService.class.getCanonicalName();
	public static final String BOOL_BACKGROUND_MODE = "BGMODE";
	
	public SchedulingService() {
		super("SchedulingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		NotificationEngine.getInstance2().getMessagingService().onWakeUp();
		Logger.d(TAG, "ALARM WAKE UP onHandleIntent()");
	}
}
