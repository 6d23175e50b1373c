/*
 * Obtains a GCM push registration id on a background thread and sends it to the server.
 * getStoredRegistrationId decides whether the cached id is still usable. If it is not,
 * requestRegistrationId is retried with growing waits, and storeRegistration saves the new id
 * along with the app version, SDK level and a six-day expiry before reporting it through
 * HttpApiClient. A failed server report resets the expiry to -1, so the next registerInBackground
 * requests a fresh id.
 */
package com.zalrebex.wizzy.text;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;

/**
 * Class used to register Push Notification into GCM.
 */
public class GcmRegistrar {

	private static final String TAG = GcmRegistrar.class.getCanonicalName();

	/**
	 * attempts grows before each wait, so the pauses are 20 s, 40 s, 60 s and so on, up to 400 s
	 * after the 20th failure. That adds up to 20 s × 210 = 4200 s, or 70 minutes, if every try
	 * fails. The wait also runs after the final failed try.
	 */
	public static void registerInBackground(final Context context) {
		new Thread("GCM Register Push") {
			long backoffMillis = 20000;
			int attempts = 0;
			@Override
			public void run() {
				String regId = getStoredRegistrationId(context);
		        if (regId == null) {
		        	int numberOfTries = 20;
		        	for(int i=0; i < numberOfTries; i++){
		        		attempts++;
		        		regId = requestRegistrationId(context);
		        		if(regId != null){
		        			storeRegistration(context, regId);
		        			break;
		        		}
		        		// A timed wait on the thread object works as a sleep here. An interrupt is
		        		// printed and the loop moves on to the next try.
		        		synchronized (this) {
		                    try {
		                        this.wait(backoffMillis * attempts);
		                    } catch (InterruptedException e) {
		                    	e.printStackTrace();
		                    }
		                }
		        	}
		        }
			};
		}.start();
	}

	/**
	 * With no stored expiry the default of -1 is always in the past, so a missing value counts as
	 * expired.
	 */
	private static boolean isRegistrationExpired() {
		final Preferences prefs = NotificationEngine.getInstance().getPreferences();
		// checks if the information is not stale
		long expirationTime = prefs.getLong(Constants.GCM_REG_EXPIRATION_TIME, -1L);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * The id, version code, SDK level and an expiry 518,400,000 ms (six days) ahead are written
	 * before the server call. That product still fits in int arithmetic.
	 */
	private static void storeRegistration(Context context, String regId) {
		final Preferences prefs = NotificationEngine.getInstance().getPreferences();
		int appVersion = getAppVersionCode(context);
		Logger.debug(TAG, "GCM Saving regId= on app version " + appVersion);
		prefs.putString(Constants.GCM_REG_ID, regId ,true);
		prefs.putInt(Constants.GCM_APP_VERSION, appVersion, true);
		prefs.putInt(Constants.GCM_SDK_VERSION, Build.VERSION.SDK_INT, true);
		long expirationTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 6);
		Logger.debug(TAG, "GCM Saved regId=" + prefs.getString(Constants.GCM_REG_ID, null));
		prefs.putLong(Constants.GCM_REG_EXPIRATION_TIME, expirationTime, true);
		try {
			Logger.debug(TAG, "ZangiHTTPServices.getInstance().registerPushNotification(regId)");
			// The id is already saved before this call. If the server does not take it, the stored
			// expiration is reset so the next run registers again.
			ServiceResult<String> result = HttpApiClient.getInstance().registerPush(regId);
			// A null result is handled the same as a rejected one.
			if (result == null || !result.isOk()) {
				prefs.putLong(Constants.GCM_REG_EXPIRATION_TIME, -1L, true);
			}
		} catch (IOException e) {
			Logger.debug(TAG, "Unable register GCM ID to zangi");
			prefs.putLong(Constants.GCM_REG_EXPIRATION_TIME, -1L, true);
		}
	}
	
	/**
	 * Returns null when nothing is cached, or when the stored app version code or SDK level
	 * differs from the current one, or when the registration has expired. Integer.MIN_VALUE
	 * defaults make missing values count as a mismatch.
	 */
	private static String getStoredRegistrationId(Context context) {
		final Preferences prefs = NotificationEngine.getInstance().getPreferences();
		String registrationId = prefs.getString(Constants.GCM_REG_ID, null);
		if (registrationId == null) {
			Logger.debug(TAG, "Registration not found.");
		} else {
			int registeredVersion = prefs.getInt(Constants.GCM_APP_VERSION, Integer.MIN_VALUE);
			int registeredVersionSdk = prefs.getInt(Constants.GCM_SDK_VERSION, Integer.MIN_VALUE);
			if (registeredVersion != getAppVersionCode(context) || registeredVersionSdk != Build.VERSION.SDK_INT || isRegistrationExpired()) {
				Logger.debug(TAG, "App version changed or registration expired.");
				registrationId = null;
			}
		}
		Logger.debug(TAG, "GCM regId=" + registrationId);
		return registrationId;
	}
	
	/**
	 * An IOException is logged and turned into null, which the caller treats as a failed try. The
	 * following debug line then logs the null id too.
	 */
	private static String requestRegistrationId(Context context){
		String regId = null;
		try {
			regId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
		} catch (IOException e) {
			Logger.error(TAG, "Device registration failed");
		}
		Logger.debug(TAG, "Device registered, registration id=" + regId);
		return regId;
	}
	
	/**
	 * Looks up this app's own package, so NameNotFoundException is rethrown unchecked rather than
	 * returned as a value.
	 */
	private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
