package com.zalrebex.wizzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.services.impl.CallSoundService;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's activities: holds the engine and its services, sends every key press through
 * processKeyDown (BACK goes to the screen service), and offers the call and alert helpers the
 * activities and their adapters use.
 */
public abstract class AbstractZangiActivity extends FragmentActivity {
	private static Toast toast;

	protected final NotificationEngine mEngine = (NotificationEngine) NotificationEngine.getInstance2();
	protected final ActivityNavigator mScreenService = mEngine.getCallStateHelper();
	protected final Preferences mConfigurationService = mEngine.getAudioEngine();
	protected final AppSettings mSignalingService = mEngine.getMessagingService();
	protected final ContactService mContactService = mEngine.getNetworkService();
	protected final MessagingService mMessagingService = (MessagingService) mEngine.getConfigService();
	protected final CallSoundService mSoundService = mEngine.getCallAudio();
	protected final RecentCallService mRecentService = RecentCallService.getInstance();

	private final Set<BroadcastReceiver> registeredReceivers = new HashSet<BroadcastReceiver>();

	@Override
	protected void onPause() {
		mEngine.setBackgroundMode(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mEngine.setBackgroundMode(false);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * BACK goes to the screen service's back; other keys are left to the system.
	 */
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mScreenService.isReady();
			return true;
		}
		return false;
	}

	/**
	 * Shows the text as a long toast in the app's toast layout; only one such toast is shown at a
	 * time.
	 */
	public void showCustomAlert(int resId) {
		Context context = getApplicationContext();
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		((TextView) view.findViewById(R.id.toast_layout_text)).setText(resId);
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		registeredReceivers.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		registeredReceivers.remove(receiver);
		super.unregisterReceiver(receiver);
	}

	/**
	 * Starts an outgoing call to the number as typed, normalised with the own zip code, and shows
	 * the call screen. Returns false, after an alert, when not connected, the number is invalid or
	 * the own one, or another call exists; an empty number returns false silently.
	 */
	public boolean makeCall(String number) {
		if (!mSignalingService.isConnected()) {
			showCustomAlert(R.string.not_connected_system_error);
			return false;
		}
		if (StringUtils.isEmpty(number)) {
			return false;
		}
		String destination = PhoneNumberUtils.normalizeNumber(number, mConfigurationService.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
		if (destination == null) {
			showCustomAlert(R.string.invalid_number);
			return false;
		}
		if (destination.equals(mConfigurationService.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
			showCustomAlert(R.string.same_number_as_registred);
			return false;
		}
		synchronized (CallSession.LOCK) {
			if (CallSession.sessionCount() > 0) {
				showCustomAlert(R.string.is_on_anoter_call);
				return false;
			}
		}
		if (BaseCallFragment.startCall(number, destination, false) == null) {
			showCustomAlert(R.string.calling);
			return false;
		}
		return true;
	}

	public boolean isReceiverRegistered(BroadcastReceiver receiver) {
		return registeredReceivers.contains(receiver);
	}

	/**
	 * Opens the system contacts app to add the number as a new contact, or to add it to an
	 * existing one when newContact is false.
	 */
	public void startNativeContactActivity(boolean newContact, String number) {
		Intent intent = newContact ? new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
				: new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(intent);
	}
}
