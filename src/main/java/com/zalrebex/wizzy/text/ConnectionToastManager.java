/*
 * Keeps a custom "connecting" toast on screen while the app connects, switched on and off by
 * broadcasts. The single instance is built when the class is first loaded, and its constructor
 * registers two receivers on the application context. Toast-event broadcasts open or close the
 * toast, and a registration broadcast with REGISTRATION_OK closes it. All of this goes through
 * setConnectingToastVisible, which shares the static toast and countDownTimer. The timer re-shows
 * the toast every 100 ms until the toast is closed or two hours pass.
 */
package com.zalrebex.wizzy.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.utils.Logger;

public class ConnectionToastManager {

	/**
	 * Static initializers run in textual order, so this constructor runs before the later "= null"
	 * initializers for toast and countDownTimer. Anything the constructor stored in those fields
	 * would be reset to null. Any static access, including setConnectingToastVisible, loads the
	 * class and so registers the receivers.
	 */
	private static final ConnectionToastManager INSTANCE = new ConnectionToastManager();
	private static String TAG = ConnectionToastManager.class.getCanonicalName();
	private static Toast toast = null;
	private static CountDownTimer countDownTimer = null;

	public static ConnectionToastManager getInstance() {
		return INSTANCE;
	}

	private RegistrationEventReceiver registrationReceiver;
	private ToastEventReceiver toastReceiver;

	/**
	 * Both receivers are registered on the application context, so they stay registered
	 * independent of any activity's lifecycle.
	 */
	private ConnectionToastManager() {
		registrationReceiver = new RegistrationEventReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");
		ZangiMainApplication.getContext().registerReceiver(registrationReceiver, intentFilter);

		toastReceiver = new ToastEventReceiver();
		IntentFilter toast = new IntentFilter();
		toast.addAction(ZangiToastEventArgs.ACTION_TOAST_EVENT);
		ZangiMainApplication.getContext().registerReceiver(toastReceiver, toast);
	}

	/**
	 * When visible is true, a new toast is built only if neither a toast nor a timer exists, but
	 * the two-hour timer is always restarted. When visible is false, the timer is stopped and the
	 * toast hidden. For example, a second OPEN while the toast shows reuses the same toast and
	 * restarts the two-hour window from zero.
	 */
	public static void setConnectingToastVisible(boolean visible) {
		Context context = ZangiMainApplication.getContext();
		if (visible && toast == null & countDownTimer == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.connection_toast_layout, null);

			TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);
			textView.setText(R.string.connecting);

			// The text given to makeText is replaced by the inflated layout set on the next line.
			toast = Toast.makeText(ZangiMainApplication.getContext(), R.string.connecting, Toast.LENGTH_SHORT);
			toast.setView(layout);
			// The toast sits at the bottom, 80 dp up, converted to pixels through dpToPx.
			toast.setGravity(Gravity.BOTTOM, 0, BitmapUtils.dpToPx(80));
			toast.show();
		}

		if (visible) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// keeps re-showing the toast every 100 ms for up to two hours
			countDownTimer = new CountDownTimer(7200000L, 100) {

				// Calling show on every tick keeps the short-duration toast from disappearing
				// while the timer runs.
				public void onTick(long millisUntilFinished) {
					if (toast != null) {
						toast.show();
					}
				}

				// This runs both when the two hours end and when called directly from the hide
				// branch below.
				public void onFinish() {
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					// Clearing the timer matters because the creation check requires both toast
					// and countDownTimer to be null before a new toast is built.
					countDownTimer = null;
				}
			}.start();
		} else {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				// cancel alone stops the ticks without running onFinish, so onFinish is called
				// directly to cancel the toast and clear both fields.
				countDownTimer.onFinish();
				countDownTimer = null;
			}
		}
	}
	
	/**
	 * Maps OPEN_CONNECTING_TOAST to showing the toast and CLOSE_CONNECTING_TOAST to hiding it. Any
	 * other event type is ignored.
	 */
	private static final class ToastEventReceiver extends BroadcastReceiver {

		public ToastEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ZangiToastEventArgs.ACTION_TOAST_EVENT.equals(action)) {
				ZangiToastEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
				Logger.error(TAG, "event args");
				// A broadcast without parcelable args is logged and dropped, leaving the toast as
				// it was.
				if (args == null) {
					Logger.error(TAG, "Invalid event args");
					return;
				}
				switch (args.getEventType()) {
				case OPEN_CONNECTING_TOAST:
					setConnectingToastVisible(true);
					break;
				case CLOSE_CONNECTING_TOAST:
					setConnectingToastVisible(false);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Reacts only to REGISTRATION_OK, which hides the toast. Every other registration event leaves
	 * the toast unchanged.
	 */
	private static final class RegistrationEventReceiver extends BroadcastReceiver {

		public RegistrationEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This action string must match the one added to the filter in the constructor, or
			// matching broadcasts are skipped.
			if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(action)) {
				ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
				Logger.error(TAG, "event args");
				if (args == null) {
					Logger.error(TAG, "Invalid event args");
					return;
				}
				switch (args.getEventType()) {
				case REGISTRATION_OK:
					setConnectingToastVisible(false);
					break;
				default:
					break;
				}
			}
		}
	}

}
