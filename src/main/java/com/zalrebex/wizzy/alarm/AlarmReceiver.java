/*
 * Keeps a repeating elapsed-realtime alarm that broadcasts back to this receiver, which starts
 * SchedulingService under a wake lock each time it fires. Background mode fires every 600000 ms
 * (10 minutes) and foreground mode every 50000 ms. The static bgMode flag records the last mode
 * armed and is shared by all instances. The public set methods choose a helper by API level.
 * Cancelling acts only on the instance that armed the alarm, because the manager and the intents
 * are instance fields.
 */
package com.zalrebex.wizzy.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	
	public static final String TAG = AlarmReceiver.class.getCanonicalName();
	private static final long BACKGROUND_TIMEOUT = 600000;
	private static final long FOREGROUND_TIMEOUT = 50000;
	private static final long DELTA_TIMEOUT = 5000;
	private AlarmManager alarmMgr;
    private PendingIntent alarmIntentBackground;
    private PendingIntent alarmIntentForeground;
    /**
     * Static, so the mode outlives any one receiver instance. It starts true, so an onReceive
     * before any set call arms background mode again.
     */
    private static boolean bgMode = true;

    public AlarmReceiver() {
    	super();
    }
    
    private void setAlarmIntentBackgroundKitkat(Context context) {
    	alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
        bgMode = true;
        // All four helpers use request code 0 and this same target class. PendingIntent matching
        // ignores extras, so both modes resolve to one PendingIntent and arming one mode replaces
        // the other's alarm.
        alarmIntentBackground = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 1);
        
        // The first trigger is one interval from now, then it repeats every interval.
        // ELAPSED_REALTIME does not wake the device, and from API 19 setRepeating is inexact, so
        // firings can drift or wait for wake-up.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + BACKGROUND_TIMEOUT, BACKGROUND_TIMEOUT, alarmIntentBackground);
    }

    @TargetApi(19)
	private void setAlarmIntentBackgroundLollipop(Context context, long delta) {
    	alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
        bgMode = true;
        alarmIntentBackground = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + BACKGROUND_TIMEOUT, BACKGROUND_TIMEOUT, alarmIntentBackground);
    }

    private void setAlarmIntentForegroundKitkat(Context context) {
    	alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
        bgMode = false;
        alarmIntentForeground = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 1);
        
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + FOREGROUND_TIMEOUT, FOREGROUND_TIMEOUT, alarmIntentForeground);
    }

    @TargetApi(19)
	private void setAlarmIntentForegroundLollipop(Context context, long delta) {
    	alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
        bgMode = false;
        alarmIntentForeground = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + FOREGROUND_TIMEOUT, FOREGROUND_TIMEOUT, alarmIntentForeground);
    }

    public void cancelAlarmBackground(Context context) {
    	Logger.d(TAG, "cancelAlarmBackground()");
        // Does nothing unless this instance armed an alarm.
        if (alarmMgr != null && alarmIntentBackground != null) {
            alarmMgr.cancel(alarmIntentBackground);
        }
    }

    public void cancelAlarmForeground(Context context) {
    	Logger.d(TAG, "cancelAlarmForeground()");
        if (alarmMgr != null && alarmIntentForeground != null) {
            alarmMgr.cancel(alarmIntentForeground);
        }
    }

	/**
	 * Entry point of the AlarmReceiver: starts the SchedulingService and,
	 * on API levels above 19, arms the alarm again for the current mode.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive()");
    	Intent service = new Intent(context, SchedulingService.class);
        startWakefulService(context, service);
        // Above API 19, each firing calls setRepeating again, which restarts the schedule. For
        // example, a foreground firing at time t moves the next one to t + 50000 ms.
        if (Build.VERSION.SDK_INT > 19) {
        	// The mode comes from the static flag, not from the BGMODE extra on the received
        	// intent.
        	if (bgMode) {
        		setAlarmIntentBackgroundLollipop(context, DELTA_TIMEOUT);
        	}
        	else {
        		setAlarmIntentForegroundLollipop(context, DELTA_TIMEOUT);
        	}
        }
    }

	/**
	 * Sets the repeating background alarm. On API levels above 19 the alarm is
	 * also armed again from onReceive().
	 * @param context
	 */
    public void setAlarmIntentBackground(Context context) {
    	Logger.d(TAG, "setAlarmIntentBackground()");
        // At or below API 19, the repeating alarm keeps firing without onReceive arming it again.
        if (Build.VERSION.SDK_INT <= 19) {
        	setAlarmIntentBackgroundKitkat(context);
        }
        else {
            setAlarmIntentBackgroundLollipop(context, DELTA_TIMEOUT);
        }
    }
    
    /**
     * Mirrors setAlarmIntentBackground, but arms the 50000 ms interval and sets bgMode to false.
     */
    public void setAlarmIntentForeground(Context context) {
    	Logger.d(TAG, "setAlarmIntentForeground()");
        if (Build.VERSION.SDK_INT <= 19) {
        	setAlarmIntentForegroundKitkat(context);
        }
        else {
        	setAlarmIntentForegroundLollipop(context, DELTA_TIMEOUT);
        }
    }

}
