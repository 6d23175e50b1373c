package com.zalrebex.wizzy.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.settings.callrates.BalanceScreen;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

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

	private static final String AV_SESSION_ID = "com.zalrebex.wizzy.AV_SESSION_ID";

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

	/** The call history. */
	protected RecentCallService getStatusService() {
		return RecentCallService.getInstance();
	}

	/** The sticker service. */
	protected StickerService loadSearchResults() {
		return getAppInstance().getNotificationService();
	}

	protected MessageStore getContactService() {
		return getAppInstance().getRegistrationService();
	}

	/** The message store, also used for its settings. */
	protected MessageStore getStorageService() {
		return getAppInstance().getRegistrationService();
	}

	protected AppSettings getConnectionService() {
		return getAppInstance().getMessagingService();
	}

	protected MessagingService getMessageService() {
		return (MessagingService) getAppInstance().getConfigService();
	}

	/** Arguments shared by the screens of one run, kept by the launcher. */
	protected Bundle getSharedArgs() {
		return MainZangiActivity.getArguments();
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

	protected void showShortToastResource(int resId) {
		showToast(ZangiApplication.getContext().getText(resId), Toast.LENGTH_SHORT);
	}

	protected void showToastMessage(String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	private void alert(int title, int message) {
		if (getActivity() != null) {
			ZangiApplication.getAlertDialog(getActivity()).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	protected void showAlert(int title, int message) {
		alert(title, message);
	}

	protected void showAlertMessage(int message) {
		alert(R.string.titel_zangi, message);
	}

	protected void showHelpDialog(int title, int message) {
		alert(title, message);
	}

	protected void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	protected void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	protected void restartKeyboard(View view) {
		((InputMethodManager) ZangiApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.restartInput(view);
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
		// The call screen reads it from the call preferences when the call connects.
		ZangiApplication.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppConstants.VIDEO_CALL_KEY, video).commit();
	}

	protected void setSelectionMode(boolean video) {
		setVideoCall(video);
	}

	protected boolean makeCall(String number) {
		return getActivity() != null && ((AbstractZangiActivity) getActivity()).makeCall(number);
	}

	protected boolean callContact(String number) {
		return makeCall(number);
	}

	/**
	 * Creates the outgoing session to the number (a fake one, for calls out of the network, when fake
	 * is set) unless a call exists, and shows the call screen. Returns null when no session was made.
	 */
	public static CallSession startCall(String rawNumber, String number, boolean fake) {
		CallSession session;
		synchronized (CallSession.LOCK) {
			if (CallSession.sessionCount() > 0) {
				return null;
			}
			long power = getAppInstance().getMessagingService().getPower();
			session = fake ? CallSession.createFakeSession(BitmapUtils.toSessionNumber(number), power)
					: CallSession.createOutgoingSession(MediaType.AudioVideo, number, power);
		}
		if (session != null) {
			session.setDisplayNumber(rawNumber);
			MainZangiActivity.getArguments().putString(AV_SESSION_ID, session.getId());
			MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, CallingFragmentActivity.STATE_OUTGOING);
			Bundle bundle = new Bundle();
			bundle.putString(AV_SESSION_ID, session.getId());
			getScreenService().handleBundle(bundle);
		}
		return session;
	}

	protected CallSession getCurrentSession() {
		String sessionId = MainZangiActivity.getArguments().getString(AV_SESSION_ID);
		return sessionId == null ? null : CallSession.getSession(sessionId);
	}

	protected boolean hangUpCall() {
		CallSession session = getCurrentSession();
		return session != null && session.hangUp();
	}

	/** Ends the call and closes the call screen, as the call screen's own close does (the session goes too). */
	protected void closeCallScreen() {
		if (getActivity() instanceof CallingFragmentActivity) {
			((CallingFragmentActivity) getActivity()).closeCall();
		}
	}

	/** Closes the current session and drops it from the registry. */
	protected void closeAndRemoveSession() {
		CallSession session = getCurrentSession();
		if (session != null) {
			session.closeCall();
			CallSession.removeSession(session);
		}
	}

	/** Closes the call screen once no call session is left. */
	protected void endCallIfNoSessions() {
		if (CallSession.sessionCount() == 0 && getActivity() != null) {
			getActivity().finish();
		}
	}

	protected void showCallBackProgress(View progressLayout, View mainLayout, View progressBar) {
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		setViewEnabled(mainLayout, false);
	}

	/**
	 * Asks the server to call the own phone and connect it to the number. Returns false when not
	 * connected; otherwise the progress is taken down when the server answers.
	 */
	protected boolean makeCallback(final String number, final View progressLayout, final View mainLayout) {
		if (!getConnectionService().isConnected()) {
			showToastResource(R.string.not_connected_system_error);
			return false;
		}
		final String normalized = PhoneNumberUtils.normalizeNumber(number, initAdapter());
		new AsyncTask<Void, Void, ServiceResult<String>>() {
			@Override
			protected ServiceResult<String> doInBackground(Void... params) {
				try {
					return HttpApiClient.getInstance().requestCallback(normalized, false);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(ServiceResult<String> result) {
				progressLayout.setVisibility(View.GONE);
				setViewEnabled(mainLayout, true);
				if (result == null) {
					showToastResource(R.string.not_connected_server_error);
				} else if (!result.isOk()) {
					showToastMessage(result.getMessage());
				}
			}
		}.execute();
		return true;
	}

	// Chats and invitations

	/** Opens the chat with the number, creating the session when there is none. */
	protected void startConversation(String number, String name, ZangiContact contact, boolean fromCall) {
		String normalized = PhoneNumberUtils.normalizeNumber(number, initAdapter());
		if (normalized == null) {
			showAlertMessage(R.string.invalid_number);
			return;
		}
		if (contact == null) {
			contact = getContactService().getContactByNumber(normalized);
		}
		ChatSession chat = getContactService().findChat(normalized + "@msg.chat.example");
		if (chat == null) {
			chat = new ChatSession();
			chat.setGroup(false);
			chat.setName(name);
			if (contact != null) {
				chat.setContact(contact, normalized);
			} else {
				chat.setNumber(normalized);
			}
		}
		openSmsChat(chat);
	}

	protected void openSmsChat(ChatSession session) {
		getMessageService().setCurrentChat(session);
		getScreenService().openScreen(ConversationFragment.class);
	}

	/** Opens the SMS app with the invitation text to the given numbers (comma separated). */
	protected void sendInvitationSms(String numbers) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.replace(',', ';')));
		intent.putExtra("sms_body", getString(R.string.invite_text));
		startActivity(intent);
	}

	protected void sendInvite(String number) {
		sendInvitationSms(number);
	}

	/** Lets the user pick an app to send the invitation text with the given subject. */
	protected void shareInvitation(String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
		startActivity(Intent.createChooser(intent, subject));
	}

	// Blocking

	protected void showBlockDialog(List<String> numbers, TextView blockText) {
		confirmBlock(numbers, true, R.string.block_contact_question, blockText);
	}

	protected void showUnblockContactDialog(List<String> numbers, TextView blockText) {
		confirmBlock(numbers, false, R.string.unblock_contact_question, blockText);
	}

	/** Asks to unblock a blocked number before it can be called. */
	protected void showUnblockDialog(String number, TextView blockText) {
		confirmBlock(Collections.singletonList(number), false, R.string.unblock_contact_question, blockText);
	}

	/** Asks to unblock the chat partner (jid or number) before a message can go to them. */
	protected void showUnblockPrompt(String jid) {
		confirmBlock(Collections.singletonList(PhoneNumberUtils.extractUsername(jid)), false, R.string.unblock_contact_question, null);
	}

	/** On yes, blocks or unblocks the numbers and shows the other action on the block button, if any. */
	private void confirmBlock(final List<String> numbers, final boolean block, int question, final TextView blockText) {
		if (getActivity() == null) {
			return;
		}
		ZangiApplication.getAlertDialog(getActivity()).setTitle(R.string.titel_zangi).setMessage(question)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (block) {
							getAppInstance().getCoreService().blockNumbers(numbers, initAdapter());
						} else {
							getAppInstance().getCoreService().unblockNumbers(numbers, initAdapter());
						}
						if (blockText != null) {
							blockText.setText(block ? R.string.unblock_contact : R.string.block_contact);
						}
					}
				}).show();
	}

	protected boolean containsNumber(ZangiContact contact, String number) {
		if (contact != null && number != null) {
			for (ZangiNumber zangiNumber : contact.getNumbers()) {
				if (number.equals(PhoneNumberUtils.normalizeNumber(zangiNumber.getNumber(), initAdapter()))) {
					return true;
				}
			}
		}
		return false;
	}

	protected void openBuyCredit() {
		getScreenService().openScreen(BalanceScreen.class);
	}

	protected String getUsername() {
		return getNavigator().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
	}

	// Avatars

	protected Bitmap loadAvatarBitmap(String firstName, String lastName, long extId) {
		return getAppInstance().loadAvatar(firstName, lastName, extId);
	}

	protected Bitmap loadContactPhoto(long extId, int size) {
		Bitmap photo = getAppInstance().loadContactPhoto(ZangiApplication.getContext(), extId);
		return photo == null ? null : Bitmap.createScaledBitmap(photo, size, size, true);
	}

	/** Shows the bitmap cut to a circle, or the contact's letter avatar when there is none. */
	protected void setCircleBitmap(Bitmap bitmap, ImageView view, long extId) {
		if (bitmap == null) {
			view.setImageBitmap(loadAvatarBitmap("", "", extId));
			return;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		view.setImageBitmap(circle);
	}
}
