/*
 * Runs as the app's long-lived background service. It turns call signalling events into audio
 * actions, foreground notifications and sticky UI broadcasts, and turns unread-message,
 * missed-call, registration and network broadcasts into notifications or engine calls. Call events
 * reach handleInviteEvent in two ways: from the intent passed to onStartCommand, or through the
 * invite receiver that onStartCommand registers once. Most call-ending branches stop tones,
 * release audio and the power lock, then leave foreground mode, while INCOMING, OUTGOING and
 * CONNECTED/EARLY_MEDIA enter it; the onForegroundMode flag keeps these calls paired. All work
 * goes through the shared NotificationEngine held in mEngine.
 */
package com.zalrebex.wizzy;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.zalrebex.wizzy.alarm.AlarmReceiver;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.sms.QuickChatActivity;
import com.zalrebex.wizzy.text.AesCipher;
import com.zalrebex.wizzy.text.GcmRegistrar;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.CipherKeyProvider;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.media.MediaInfoValidator;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.List;

public class NativeService extends ZangiNativeService {
	private static final String TAG = NativeService.class.getCanonicalName();
	/**
	 * Action of the broadcast sent at the end of every onStartCommand, carrying the boolean extra
	 * "com.zalrebex.wizzy.started" set to true.
	 */
	public static final String ACTION_STATE_EVENT = TAG+".ACTION_STATE_EVENT";	
	/**
	 * Static, so it outlives a single service instance. The registration receiver sets it true
	 * while registration or unregistration is in progress, and false for any other registration
	 * event.
	 */
	private static boolean show = false;
	/**
	 * The same shared object is also reached through NotificationEngine.getInstance2() inside the
	 * receivers below.
	 */
	private NotificationEngine mEngine = (NotificationEngine) NotificationEngine.getInstance2();
    private BroadcastReceiver mInviteReceiver;
	private BroadcastReceiver mRegistrationReceiver;
	private BroadcastReceiver showIcon;
	/**
	 * Time of the last QuickChatActivity launch, in milliseconds. It starts at -1, so the 600 ms
	 * gap check passes for the first message.
	 */
	private static long lastQuickChat = -1;
	private BroadcastReceiver mUnreadSmsReceiver;
	private WifiManager mWiFiManager;
	private WifiManager.WifiLock mWiFiLock;
	private BroadcastReceiver mNetworkReceiver;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver mMissedCallReceiver;

	/**
	 * True between startForeground and stopForeground. It lets repeated start or stop requests
	 * from successive call events be ignored.
	 */
	private boolean onForegroundMode = false;

	/**
	 * Sticky broadcast: a screen that registers for the UI action after the event was sent still
	 * receives the latest event as soon as it registers.
	 */
	private void broadcastUIEvent(ZangiUIEventArgs args) {
		final Intent intent = new Intent("com.zalrebex.wizzy.ACTION_UI_EVENT");
		intent.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, args);
		ZangiApplication.getContext().sendStickyBroadcast(intent);
	}


	/**
	 * Reads the invite args from the intent and looks up the CallSession by its id. The event is
	 * dropped when either is missing, so the branches below can use session directly. Each case
	 * adjusts ringtones, hold and drop sounds, the power lock and foreground state, then mirrors
	 * the event to the UI with the session's caller id and the event extra.
	 */
	private void handleInviteEvent(Intent intent) {

		ZangiInviteEventArgs args = (ZangiInviteEventArgs) intent
				.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
		if (args == null) {
			Logger.error(TAG, "!!!!!Invalid event args");
			return;
		}
		Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId());
		CallSession session = CallSession.getSession(args.getSessionId());
		
		if(session == null){
			Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
			return;
		}

		Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session);
		// Several branches check this with MediaInfoValidator.isValid. When it is invalid, they
		// skip audio and cleanup work, but most still broadcast to the UI.
		MediaInfoValidator info = args.getMediaInfo();
		Logger.error(TAG, "!!!!!Native invite: " + args.getEventType());
		switch (args.getEventType()) {
			case REMOTE_HOLD: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.getId());
				// The hold tone starts only if the call is not also held locally. Local hold stops
				// the tone in LOCAL_HOLD_OK.
				if (!session.isHeld()) {
					mEngine.getCallAudio().setHoldSound(R.raw.hold);
					mEngine.getCallAudio().startHoldSound();
				}
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_HOLD, session.getCallerId(), args.getExtra()));
				break;
			}
			case REMOTE_RESUME: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.getId());
				mEngine.getCallAudio().stopHoldSound();
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_RESUME, session.getCallerId(), args.getExtra()));
				break;
			}
			case LOCAL_HOLD_OK: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.getId());
				// Our own hold silences the remote-hold tone. LOCAL_RESUME_OK restarts it if the
				// peer is still holding.
				mEngine.getCallAudio().stopHoldSound();
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_HOLD_OK, session.getCallerId(), args.getExtra()));
				break;
			}
			case LOCAL_RESUME_OK: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.getId());
				// After resuming our side, the tone comes back only when the remote side still
				// holds the call.
				if (session.isRemoteHeld()) {
					mEngine.getCallAudio().setHoldSound(R.raw.hold);
					mEngine.getCallAudio().startHoldSound();
				}
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_RESUME_OK, session.getCallerId(), args.getExtra()));
				break;
			}
	        // TERMWAIT takes the same path as TERMINATED. All tones are stopped before the drop
	        // sound is played, and audio is released after it.
	        case TERMWAIT:
	        case TERMINATED: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.getId());
				mEngine.getCallAudio().resetAudio();
				mEngine.getCallAudio().stopRingtone();
				mEngine.getRingtoneHelper().stopRingback();
				mEngine.getCallAudio().stopHoldSound();
				// No drop sound when the call ended while on local hold.
				if (session != null && !session.isLocalHold()) {
					mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
					mEngine.getCallAudio().playCallDropSound();
				}
				mEngine.getCallAudio().releaseAudio();
				// Pairs with acquirePowerLock in the INCOMING and OUTGOING branches.
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.TERMINATED, session.getCallerId(), args.getExtra()));
				break;
			}
			// Unlike TERMINATED, there is no resetAudio here, and the drop sound plays whatever
			// the hold state.
			case CLOSE_ANSWERING: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.getId());
				mEngine.getCallAudio().stopRingtone();
				mEngine.getRingtoneHelper().stopRingback();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().releaseAudio();
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
				if (session != null) {
					// The UI event type depends on call direction: CLOSE_ANSWERING_OUTGOING for
					// calls we placed, CLOSE_ANSWERING_INCOMING otherwise.
					if (session.isOutgoing()) {
						broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_OUTGOING, session.getCallerId(), args.getExtra()));
					} else {
						broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_INCOMING, session.getCallerId(), args.getExtra()));
					}
				}
				break;
			}
			// Same cleanup as CLOSE_ANSWERING, but a single UI event type regardless of direction.
			case CLOSE_CALL_RESULT: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.getId());
				mEngine.getCallAudio().stopRingtone();
				mEngine.getRingtoneHelper().stopRingback();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().releaseAudio();
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
				if (session != null) {
					broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_CALL_RESULT, session.getCallerId(), args.getExtra()));
				}
				break;
			}
			// Cleanup as in TERMINATED, except the drop sound plays even when the call is held
			// locally.
			case FAILED: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.getId());
				mEngine.getCallAudio().resetAudio();
				mEngine.getCallAudio().stopRingtone();
				mEngine.getRingtoneHelper().stopRingback();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().releaseAudio();
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.FAILED, session.getCallerId(), args.getExtra()));
				break;
			}
			// Plays the drop sound and leaves foreground, but does not stop tones or release call
			// audio.
			case NO_AUDIO: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.getId());
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NO_AUDIO, session.getCallerId(), args.getExtra()));
				break;
			}
			case AUDIO: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.getId());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.AUDIO, session.getCallerId(),  args.getExtra()));
				break;
			}
			case RESULT_CALL: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.getId());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RESULT_CALL, session.getCallerId(),  args.getExtra()));
				break;
			}
			// The busy tone replaces ringback only with valid media info. The power lock and
			// foreground state are released either way.
			case BUSY: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.getId());
				if (MediaInfoValidator.isValid(info)) {
					mEngine.getRingtoneHelper().stopRingback();
					mEngine.getCallAudio().stopRingtone();
					mEngine.getCallAudio().playBusyTone();
				}
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.BUSY, session.getCallerId(), args.getExtra()));
				break;
			}
			// The engine handles the credit condition first. Ringback, hold sound and audio are
			// then cleaned up as for a failed call, but without stopRingtone.
			case NOCREDIT: {
				mEngine.handleNoCredit();
				mEngine.getRingtoneHelper().stopRingback();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().releaseAudio();
				ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOCREDIT, session.getCallerId(), args.getExtra()));
				break;
			}
			// With valid media info, runs the full cleanup, including clearing
			// FLAG_DISMISS_KEYGUARD on the current activity. The UI broadcast happens either way.
			case REQUEST_TIME_OUT: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.getId());
				if (MediaInfoValidator.isValid(info)) {
					mEngine.getRingtoneHelper().stopRingback();
					mEngine.getCallAudio().stopRingtone();
					mEngine.getCallAudio().stopHoldSound();
					mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
					mEngine.getCallAudio().playCallDropSound();
					mEngine.getCallAudio().releaseAudio();
					// getActivity can return null, for instance when no screen is current, so the
					// window flag is cleared only when there is one.
					if (mEngine.getActivity() != null) {
						mEngine.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					}
					ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
				}
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REQUEST_TIME_OUT, session.getCallerId(), args.getExtra()));
				break;
			}

			// Handled exactly like REQUEST_TIME_OUT.
			case UNAVAILABLE: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.getId());
				if (MediaInfoValidator.isValid(info)) {
					mEngine.getRingtoneHelper().stopRingback();
					mEngine.getCallAudio().stopRingtone();
					mEngine.getCallAudio().stopHoldSound();
					mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
					mEngine.getCallAudio().playCallDropSound();
					mEngine.getCallAudio().releaseAudio();
					if (mEngine.getActivity() != null) {
						mEngine.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					}
					ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
				}
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.UNAVAILABLE, session.getCallerId(), args.getExtra()));
				break;
			}
			// With valid media info, this stores the session id and incoming state in
			// MainZangiActivity's arguments bundle, enters foreground, starts the ringtone and
			// holds the power lock, then tells the UI. With invalid info, the event produces no UI
			// broadcast.
			case INCOMING: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.getId());
                if (MediaInfoValidator.isValid(info)) {
                	Logger.debug(TAG, "Native Incoming !!!!!!!!!!" + session);
                    if (session != null) {

                        MainZangiActivity.getArguments().putString("com.zalrebex.wizzy.AV_SESSION_ID", args.getSessionId());
                        // Id 19833892 is shared with the outgoing notification. If the service is
                        // already in foreground, this call is ignored.
                        startOnForegroundService(19833892,  mEngine.buildCallNotification(R.drawable.call_notification_icon,getString(R.string.string_call_incoming)));
                        MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, CallingFragmentActivity.STATE_INCOMING);
                        // Its result is not used here.
                        mEngine.getCallStateHelper().isAvailable();
                        mEngine.getCallAudio().resetAudio();
                        mEngine.getCallAudio().prepareRingtone();
                        mEngine.getCallAudio().setRingtone(R.raw.rington);
                        mEngine.getCallAudio().startRingtone();
                        ZangiMainApplication.acquirePowerLock();
				        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMING, session.getCallerId(), args.getExtra()));
                    }
				}
				break;
			}
			// INPROGRESS is handled as OUTGOING. The whole setup is skipped once a fake call has
			// started on the session, so ringback, power lock and foreground mode are not set up
			// again for it.
			case INPROGRESS:
			case OUTGOING: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.getId());
				if (MediaInfoValidator.isValid(info) && !session.isFakeCallStarted()) {
					mEngine.getCallAudio().resetAudio();
					mEngine.getCallAudio().prepareOutgoingCall();
					mEngine.getRingtoneHelper().startRingback();
					ZangiMainApplication.acquirePowerLock();
                    startOnForegroundService(19833892,  mEngine.buildCallNotification(R.drawable.call_notification_icon,getString(R.string.string_call_outgoing)));
					Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.getId());
					broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.OUTGOING, session.getCallerId(), args.getExtra()));
				}
				break;
			}
			// With valid media info, encrypts the string "0" using a key from CipherKeyProvider
			// and stores the result under KEY_ENCRYPTED_INFO. AesCipher keeps its key and output
			// between these static calls, so setKey, encrypt and getEncrypted must run in this
			// order.
			case INFO: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.getId());
				if (MediaInfoValidator.isValid(info)) {
					AesCipher.setKey(new CipherKeyProvider().getKey());
					AesCipher.encrypt(String.valueOf(0));
					String result = AesCipher.getEncrypted();
					mEngine.getAudioEngine().putString(AppConstants.KEY_ENCRYPTED_INFO, result);
				}
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INFO, session.getCallerId(), args.getExtra()));
				break;
			}
			case RINGING: {
				// Logs timestamps around the media check and forwards the event to the UI.
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.getId());
                Logger.debug(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
                if (MediaInfoValidator.isValid(info)) {
                }
                Logger.debug(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RINGING, session.getCallerId(), args.getExtra()));
				break;
			}
			// Incoming calls stop the local ringtone; outgoing calls stop the presence service
			// instead. The UI receives CONNECTED before the notification swap below.
			case CONNECTED:
				if(!session.isOutgoing()){
					mEngine.getCallAudio().stopRingtone();
				} else {
				
					EngineManager.getInstance().getPresenceService().stop();
				}
			
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CONNECTED, session.getCallerId(), args.getExtra()));
				// falls through to switch to the ongoing call notification
			case EARLY_MEDIA: {
				if (MediaInfoValidator.isValid(info)) {
                    stopOnForegroundService();
                    startOnForegroundService(19833898, mEngine.buildOngoingNotification(R.drawable.call_notification_icon, getString(R.string.string_incall)));
				}
				break;
			}
			// Fetches the session again by id. The update is forwarded only when the call is not
			// held.
			case MEDIA_UPDATED: {
				CallSession tmpsession = CallSession.getSession(args.getSessionId());
				Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!" + tmpsession);
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.getId());
			if(!tmpsession.isHeld()){
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.getId());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.MEDIA_UPDATED, session.getCallerId(), args.getExtra()));
			}
				break;
			}
			// Poor-connection warnings are forwarded only while the call is not held.
			case POOR_CONNECTION: {
				if (!CallSession.getSession(args.getSessionId()).isHeld()) {
					broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.POOR_CONNECTION, session.getCallerId(), args.getExtra()));
				}
				break;
			}
			case VIDEO_ON: {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getExtra());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.VIDEO_ON, session.getCallerId(), args.getExtra()));
				break;
			}
			default:
				break;
		}
		// Reached after every event that passed the args and session checks, including unhandled
		// types that fall to default.
		if (!mEngine.isStarted()) {
			mEngine.startCoreServices();
		}
	}

	/**
	 * Shows the online icon when the messaging service is registered, otherwise the offline one.
	 * When registered, show picks the broadcast: reg_inprogress if true, sip_registered if false.
	 * Unregistered always sends reg_inprogress.
	 */
	private void setNotifIcon(boolean show) {
		if (mEngine.getMessagingService().isRegistered()) {
			mEngine.showTextNotification(R.drawable.notif_icon_online,null);
			if (show) {
				sendBroadcast(new Intent("com.zalrebex.wizzy.reg_inprogress"));
			} else {
				sendBroadcast(new Intent("com.zalrebex.wizzy.sip_registered"));
			}
		} else {
			mEngine.showTextNotification(R.drawable.notif_icon_offline,null);
			sendBroadcast(new Intent("com.zalrebex.wizzy.reg_inprogress"));
		}
	}

	/**
	 * True only when the engine's current activity is a ConversationActivity. A null activity
	 * gives false, since instanceof null is false.
	 */
	public boolean isConversationActivityInTop() {
		Logger.debug(TAG, "!!!!!currentActivity"+mEngine.getActivity());
		return mEngine.getActivity() instanceof ConversationActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info(TAG, "onCreate()");
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		

		showIcon = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean action = intent.getBooleanExtra("HideStatusIcon", false);
			}
		};
		// Decides between silently marking a chat seen, showing a message notification, and
		// possibly opening QuickChatActivity over other apps.
		mUnreadSmsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				MsgNotification msgNotification = intent.getParcelableExtra(AppConstants.KEY_MSG_NOTIFICATION);
				// Marks the chat seen without notifying only when all of these hold: the calling
				// screen exists, the full-screen video or a conversation screen is in front, the
				// current jid matches the message's jid, and the engine is not in background mode.
				if (CallingFragmentActivity.sInstance != null && (VideoCallScreen.isFullScreenVideo || isConversationActivityInTop()) && mEngine.getConfigService().getCurrentJid()!=null && mEngine.getConfigService().getCurrentJid().equals(msgNotification.getJid()) && !mEngine.isBackgroundMode()) {
					mEngine.getConfigService().markChatSeen(msgNotification.getJid(), false, false);
				} else {
					// Voice messages are recognised by their text matching the send_audio_message
					// string. They get the voice icon; everything else gets the message icon.
					if (msgNotification.getText().equals(context.getString(R.string.send_audio_message))) {
							mEngine.showMessageNotification(R.drawable.voice_icn_notification, intent.getParcelableExtra(AppConstants.KEY_MSG_NOTIFICATION));
					} else {
						mEngine.showMessageNotification(R.drawable.message_icon_notifi, intent.getParcelableExtra(AppConstants.KEY_MSG_NOTIFICATION));
					}

					// Quick chat is enabled by default, and it is skipped while the phone is
					// ringing or off hook.
					if (mEngine.getAudioEngine().getBoolean(AppConstants.KEY_QUICK_CHAT_ENABLED, true)) {
						if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
							List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
							if (runningTasks != null && !runningTasks.isEmpty()) {
								ComponentName cn = runningTasks.get(0).baseActivity;
								KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
								// A stored number of length 0 or 1 means no sender filter.
								// Example: the default "" lets every sender through, while "12345"
								// admits only messages whose getFrom equals "12345".
								String localNumber = NotificationEngine.getInstance2().getSettings().getString(AppConstants.KEY_QUICK_CHAT_NUMBER,"");
								Logger.debug("QUICK_CHAT_ACTIVITY", localNumber);
								ZangiMessage message = NotificationEngine.getInstance2().getRegistrationService().getMessage(intent.getStringExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE_SERIALIZABLE"));
								if (localNumber.length() <= 1 || localNumber.equals(message.getFrom())) {
									boolean permission = true;
									
									// no quick chat while one of our own screens is on top and the device is unlocked
									if (cn != null && !QuickChatActivity.class.getCanonicalName().equals(cn.getClassName()) && cn.getPackageName().equals(getPackageName()) && !km.inKeyguardRestrictedInputMode()) {
										permission = false;
									}
									
									 // Launches only when no call screen exists, more than 600 ms
									 // have passed since the previous launch, and permission
									 // holds. Example: two messages 400 ms apart open quick chat
									 // only once.
									 if (CallingFragmentActivity.sInstance == null && 
									 System.currentTimeMillis() - lastQuickChat > 600 &&
									 permission) {
										Intent i = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
										
										// NEW_TASK is required to start an activity from a
										// non-activity context. SINGLE_TOP reuses an instance
										// already on top instead of stacking another.
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										i.putExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE_SERIALIZABLE"));
										ZangiMainApplication.getContext().startActivity(i);
										// Recorded after launching, so the 600 ms window is
										// measured from the last actual launch.
										lastQuickChat = System.currentTimeMillis();
									}
								}
							}
						}
					}
					
				}

			}
		};
		registerReceiver(mUnreadSmsReceiver,
				new IntentFilter("com.zalrebex.wizzy.XMPP_NOTIFICATION_UNREAD_MSG"));
		registerReceiver(showIcon, new IntentFilter("showHideStatusIcon"));
		
        // Builds the missed-call notification entry. Example: a stored count of 3 gives the title
        // "Missed calls (3)" with an empty number. A count of 0 or 1 shows the single caller
        // instead.
        registerReceiver(mMissedCallReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int missedCalls = mEngine.getSettings().getInt(AppConstants.KEY_MISSED_CALLS, 0);
				RecentCall call = new RecentCall();
				if(missedCalls > 1) {
					call.setTitle("Missed calls (" + missedCalls + ")");
					call.setNumber("");
					
				} else {
					// Known contacts show the contact name. Unknown callers get a leading "+" on
					// the raw number, used as both number and name.
					ZangiContact contact = mEngine.getNetworkService().getContactByNumber(intent.getStringExtra(AppConstants.EXTRA_CALLER_NUMBER));
					
									
					if(contact != null) {
						call.setTitle("Missed call");
						call.setNumber(intent.getStringExtra(AppConstants.EXTRA_CALLER_NUMBER));
						call.setName(contact.getName());
						call.setCallerName(intent.getStringExtra(AppConstants.EXTRA_CALLER_NAME));
					
					} else {
						call.setTitle("Missed call");					
						String mStrNum = intent.getStringExtra(AppConstants.EXTRA_CALLER_NUMBER);
						call.setNumber("+" + mStrNum);
						call.setName("+" + mStrNum);
						call.setCallerName(intent.getStringExtra(AppConstants.EXTRA_CALLER_NAME));
					}
				}
				((NotificationEngine) NotificationEngine.getInstance2()).showRecentNotification(R.drawable.missed_icn_notification, call);
				
			}
        	
        }, new IntentFilter(AppConstants.ACTION_MISSED_CALL));

		// Tone resources are handed to the helpers before settings start, so later ringtone calls
		// have resources to play.
		mEngine.getRingtoneHelper().setDeleteSound(R.raw.delete);
		mEngine.getRingtoneHelper().setSmsSound(R.raw.sms);
		mEngine.getRingtoneHelper().setRingtone(R.raw.rington);
		mEngine.getRingtoneHelper().setInCallRingtone(R.raw.in_call_ringtone);
		mEngine.getCallAudio().setInCallRingtone(R.raw.in_call_ringtone);
		mEngine.getSettings().start();

		// Starts the registration, messaging, config and network services and schedules the
		// background alarm. The alarm receiver is kept on the engine so onDestroy can cancel its
		// alarms.
		if (mEngine.getSettings().getBoolean("continue", false)) {
			mEngine.getRegistrationService().start();
			mEngine.getMessagingService().start();
			mEngine.getConfigService().start();
			mEngine.getNetworkService().start();
			mEngine.getSettings().start();
			mEngine.getConfigService().start();
			AlarmReceiver alarmReceiver = new AlarmReceiver();
			alarmReceiver.setAlarmIntentBackground(ZangiApplication.getContext());
			mEngine.setAlarmReceiver(alarmReceiver);

		}

	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy()");
		
		if (mEngine.getAlarmReceiver() != null) {
			mEngine.getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
			mEngine.getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
		}
		if (mRegistrationReceiver != null) {
			unregisterReceiver(mRegistrationReceiver);
			mRegistrationReceiver = null;
		}
		if (mUnreadSmsReceiver != null) {
			unregisterReceiver(mUnreadSmsReceiver);
			mUnreadSmsReceiver = null;
		}
		if (mInviteReceiver != null) {
			unregisterReceiver(mInviteReceiver);
			mInviteReceiver = null;
		}
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		if (showIcon != null) {
			unregisterReceiver(showIcon);
			showIcon = null;
		}
		if (mMissedCallReceiver != null) {
			unregisterReceiver(mMissedCallReceiver);
			mMissedCallReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			if (intent
					.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS) != null) {
				handleInviteEvent(intent);
			}
		}
		if (mRegistrationReceiver == null) {
			Logger.info(TAG, "!!!!!Register receiver");
			mRegistrationReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.info(TAG,"!!!!! onReceive");
					ZangiRegistrationEventArgs args = (ZangiRegistrationEventArgs) intent
							.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
					if (args == null) {
						Logger.error(TAG, "Invalid event args");
						return;
					}
					switch (args.getEventType()) {
						case REGISTRATION_OK: {
							// Only REGISTRATION_OK has an effect here. It shows the registration
							// state, broadcasts RTMP_REGISTRATION_OK and records "isRegistred" in
							// settings.
							mEngine.showRegistrationOk();
							sendBroadcast(new Intent(
									"com.zalrebex.wizzy.RTMP_REGISTRATION_OK"));
							mEngine.getSettings().putBoolean("isRegistred", true,
									true);
							break;
						}
						default:
							break;
					}
					// Evaluated for every registration event, after the switch.
					show = (args.getEventType() == RegistrationEventType.REGISTRATION_INPROGRESS
							|| args.getEventType() == RegistrationEventType.UNREGISTRATION_INPROGRESS);
					Logger.info(TAG,
							"!!!!! args =" + args.getEventType().toString());

				}
			};
			registerReceiver(mRegistrationReceiver, new IntentFilter("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED"));
		}
		if (mInviteReceiver == null) {
			Logger.info(TAG, "!!!!!Register Invite receiver");
			mInviteReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.info(TAG, "!!!!!Handle Invite");
					handleInviteEvent(intent);

				}
			};

			registerReceiver(mInviteReceiver, new IntentFilter("com.zalrebex.wizzy.ACTION_INVITE_EVENT"));
		}
		if (mNetworkReceiver == null) {
			mNetworkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Any network change carrying valid args releases the engine.
					ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
					if (args == null) {
						Logger.error(TAG, "Invalid event args");
						return;
					}
					mEngine.release();

				}
			};

			registerReceiver(mNetworkReceiver,
					new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED));
		}
		// Sent on every start command, not only the first.
		Intent startedIntent = new Intent(ACTION_STATE_EVENT);
		startedIntent
				.putExtra("com.zalrebex.wizzy.started", true);
		sendBroadcast(startedIntent);

		GcmRegistrar.registerInBackground(ZangiApplication
				.getContext());
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	/**
	 * Only the first call while not in foreground takes effect. The id and notification of later
	 * calls are ignored until stopOnForegroundService runs.
	 */
	public void startOnForegroundService(int id, Notification notification) {
		if (!onForegroundMode) {
			onForegroundMode = true;
			startForeground(id, notification);
		}
	}

	/**
	 * stopForeground(true) also removes the notification, and the cleared flag lets the next start
	 * take effect.
	 */
	public void stopOnForegroundService() {
		if (onForegroundMode) {
			onForegroundMode = false;
			stopForeground(true);
		}
	}
}
