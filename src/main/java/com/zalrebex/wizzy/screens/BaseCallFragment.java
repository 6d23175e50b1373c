package com.zalrebex.wizzy.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.services.StorageService;
import com.zalrebex.zangi.core.utils.AppConstants;

/**
 * Base of the app's screens: each screen names itself (its id and type) in its constructor; the
 * base hands out the engine's services and the toast, alert, keyboard and call helpers the screens
 * share.
 */
public abstract class BaseCallFragment extends Fragment {

	public enum ScreenType {
		ABOUT_T, ADD_ROAMING, BALANCE_FRAGMENT, CHAT_SETTING_T, CONVERSATION_T, COUNTRY_T, DIALER_T, EDITROAMING,
		ENTER_PIN_FRAGMENT, FILE_TANS_FRAGMENT, GETTING_STARTED_FRAGMENT, HOME_T, IMAGE_SEND_FRAGMENT, INCOMING_CALL,
		IN_CALL, JOIN_ZANGI, MORE_T, MULTISELECT_LIST, OUTGOING_CALL, RATES_FRAGMENT, RESET_PASS, ROAMING,
		R_SH_IN_SHARE, SCREEN_BUSY, SCREEN_VERIFY_NUMBER, SETUPSPLASH_T, SIGN_IN, SMILE_GRID, STICKERS_LIST,
		STICKERS_PREVIEW, STICKER_SHARE, TAB_CONTACTS, TAB_HISTORY_T, TAB_INFO_T, TAB_RECENT_T, TAB_SMS_T,
		THUMBNAIL_GALLERRY_FRAGMENT, USER_NUMBER, USER_NUMBER_FORGOT_PASS, USER_PROMOTIONS, VERIFY_FIRST_LOGIN,
		VIDEO_CALL, ZNAGI_MESSAGE_DIALOG
	}

	public static final long dayInMillis = 24 * 60 * 60 * 1000L;

	/** The one toast the screens show; a new one cancels the previous. */
	public static Toast toast;

	/** Type of the screen created last, i.e. the one on top. */
	private static ScreenType currentScreenType = ScreenType.SETUPSPLASH_T;

	private String screenId;

	protected void setPendingNumber(String id) {
		screenId = id;
	}

	protected void setCurrentScreen(ScreenType type) {
		currentScreenType = type;
	}

	public static ScreenType loadCachedContacts() {
		return currentScreenType;
	}

	/** Leaves the screen whose contact is gone, as back does. */
	public static void onContactRemoved() {
		getScreenService().isReady();
	}

	// Engine and services

	public static NotificationEngine getAppInstance() {
		return (NotificationEngine) NotificationEngine.getInstance2();
	}

	public static Preferences getNavigator() {
		return getAppInstance().getAudioEngine();
	}

	public static Preferences getConfigurationService() {
		return getNavigator();
	}

	protected Preferences getSettings() {
		return getNavigator();
	}

	public static ActivityNavigator getScreenService() {
		return getAppInstance().getCallStateHelper();
	}

	protected ActivityNavigator loadContacts() {
		return getScreenService();
	}

	public static ContactService getCallService() {
		return getAppInstance().getNetworkService();
	}

	protected MessageStore getContactService() {
		return getAppInstance().getRegistrationService();
	}

	protected StorageService getStorageService() {
		return getAppInstance().getStorageService();
	}

	protected AppSettings getConnectionService() {
		return getAppInstance().getMessagingService();
	}

	protected MessagingService getMessageService() {
		return (MessagingService) getAppInstance().getConfigService();
	}

	/** The own country code (digits), the second argument of the number normalizers. */
	protected String initAdapter() {
		return getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
	}

	// Toasts, alerts and views

	private void showToast(CharSequence text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(ZangiApplication.getContext(), text, duration);
		toast.show();
	}

	protected void showToastResource(int resId) {
		showToast(ZangiApplication.getContext().getText(resId), Toast.LENGTH_LONG);
	}

	protected void showToastResource2(int resId) {
		showToast(ZangiApplication.getContext().getText(resId), Toast.LENGTH_SHORT);
	}

	protected void showToastMessage(String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	protected void showAlert(int title, int message) {
		if (getActivity() != null) {
			ZangiApplication.getAlertDialog(getActivity()).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	protected void showAlertMessage(int message) {
		showAlert(R.string.titel_zangi, message);
	}

	protected void showKeyboard(View view) {
		view.requestFocus();
		((InputMethodManager) ZangiApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void hideKeyboard(View view) {
		((InputMethodManager) ZangiApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Hides the keyboard and tells the caller to go on with its action. */
	protected boolean hideKeyboardConsumed(View view) {
		hideKeyboard(view);
		return true;
	}

	protected void setViewEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = ((ConnectivityManager) ZangiApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Calls

	/** Marks the next call as a video call or not. */
	protected void setVideoCall(boolean video) {
		MainZangiActivity.getArguments().putBoolean(AppConstants.IS_VIDEO_CALL, video);
	}

	protected boolean makeCall(String number) {
		return getActivity() != null && ((AbstractZangiActivity) getActivity()).makeCall(number);
	}
}
