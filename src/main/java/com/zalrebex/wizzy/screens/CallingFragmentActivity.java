/*
 * Runs the screens of one voice or video call in a single activity that can wake the device and
 * show over the lock screen, swapping one fragment in main_layout_general as the call moves on.
 * Which screen to show comes from CALL_STATE_KEY in the shared MainZangiActivity argument bundle,
 * and the current call is the session whose id is stored there under AV_SESSION_ID.
 * UiEventReceiver handles ACTION_UI_EVENT broadcasts for that session: it replaces the fragment,
 * arms or cancels timers, and then passes the event to the fragment on screen. If messaging is not
 * registered, a fake call runs first, and RegistrationReceiver places the real call once
 * registration succeeds, unless a registration timer closes the fake call first. NamedTimers drive
 * the fallback steps (connecting toast, hang-ups, a delayed closeCall), and closeCall and
 * onDestroy cancel all of them.
 */
package com.zalrebex.wizzy.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.a.a.v;
import com.a.a.x;
import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.call.OutgoingCallScreen;
import com.zalrebex.wizzy.screens.call.IncomingCallFragment;
import com.zalrebex.wizzy.screens.call.InCallScreen;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.call.BusyCallFragment;
import com.zalrebex.wizzy.screens.call.UnavailableCallScreen;
import com.zalrebex.wizzy.screens.call.AnsweringCallFragment;
import com.zalrebex.wizzy.screens.call.activity.CallActivity2;
import com.zalrebex.wizzy.screens.call.listeners.CallActivityCallbacks;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.text.ConnectionToastManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.connection.keepalive.KeepAliveTask;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Fragments and the call engine reach the host through the interfaces it implements, and other
 * code can reach the live instance through sInstance.
 */
public class CallingFragmentActivity extends AbstractZangiActivity
		implements ChatActivity, CallActivity2, CallActivityCallbacks, AudioRouteListener, StatisticListener {

	private static String TAG = CallingFragmentActivity.class.getCanonicalName();
	boolean m_calledLooperAlready = false;
	/**
	 * The fragment now on screen. It is reassigned together with every fragment replacement, so
	 * that after UiEventReceiver's switch each handled event goes to whichever screen that event
	 * installed.
	 */
	protected AudioRouteListener2 currentUIProccessor = null;
	/**
	 * Holds a value only while a VideoCallScreen is installed and is cleared when processVideoCall
	 * falls back to InCallScreen. Media and connection phrases are forwarded to it only when it is
	 * non-null.
	 */
	protected AudioRouteListener currentVideoCallProcessor = null;
    /**
     * Set in the constructor, before onCreate runs, and cleared at the end of onDestroy.
     */
    public static CallingFragmentActivity sInstance;
    /**
     * Turned on when a video media update is processed and turned off in closeActivity and
     * onDestroy.
     */
    public static boolean chatScreenButtonsState = false;

	/**
	 * These values match what is stored under CALL_STATE_KEY.
	 */
	public final static int STATE_INCOMING = 0;
	public final static int STATE_OUTGOING = 1;
	public final static int STATE_INCALL = 2;
	public final static int STATE_VIDEOCALL = 3;

	/**
	 * Both handlers bind to the looper of the thread that builds the activity, the main thread for
	 * activities. Fragment swaps posted through them therefore run there and after the current
	 * event handling returns.
	 */
	private Handler inCallHandler = new Handler();
	private Handler videoCallHandler = new Handler();

	/* Suicide Time */
	public static final int SUICIDE_TIME = 100;
	/**
	 * Delays in milliseconds before the suicide timer calls closeCall. The 100 ms delay follows
	 * TERMWAIT, TERMINATED, NO_AUDIO, or a timeout on an already connected call; the 500 ms delay
	 * follows CLOSE_CALL_RESULT.
	 */
	public static final int SUICIDE_LONG_TIME = 500;
	/**
	 * The timer runs its task on its own thread, so closeCall can run off the UI thread when it is
	 * triggered this way.
	 */
	private NamedTimer mTimerSuicide = null;
	private TimerTask mTimerTaskSuicide = null;
	/********************************************************/
	
	/*CallSession*/
	private CallSession mAVSession;
	/**************/
	/*Private fields*/
	private boolean mStartedFromBackground;
	/**
	 * When true, closeActivity keeps the task in front even if the call started in the background.
	 */
	private boolean openChat = false;
	/**
	 * Set only through setChatFragment. processKeyDown uses it to close chat panels on Back.
	 */
	private ConversationFragment mScreenChat;
	/***************/
	/*Messaging*/
	private NamedTimer messageTimer;
	/**
	 * First check phase: shows the connecting toast after getFirstCheckPhaseActualDuration if
	 * REGISTRATION_OK has not cancelled it by then.
	 */
	private TimerTask messageTimeTask = null;
	/**
	 * Added to AUDIO_WAITING_TIMEOUT when CONNECTED arms the audio timer: 12000 + 1500 = 13500 ms
	 * before the answering call is hung up, unless an AUDIO event arrives first.
	 */
	public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;
	/**
	 * Second stage after sendCall. If no RESULT_CALL arrives within 7000 ms the toast shows, and
	 * 5000 ms later the call is hung up as busy, 12000 ms after the call was sent.
	 */
	public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5000;
	private NamedTimer callResultMessageTimer;
	private TimerTask callResultMessageTimerTask = null;
	/**
	 * Created and registered only when the call starts while messaging is not registered, so it
	 * may still be null when the cleanup paths test it.
	 */
	private RegistrationReceiver registrationReceiver;
	/**
	 * Second check phase: after getSecondCheckPhaseActualDuration it runs closeFakeCall, unless
	 * REGISTRATION_OK cancels it first.
	 */
	private NamedTimer mRegistrationTimer;
	private TimerTask mRegistrationTimerTask;
	/**
	 * Armed only by CONNECTED for calls that are not video-switched, and cancelled by the AUDIO
	 * event. The timer and its task are always set together.
	 */
	private NamedTimer audioTimer;
	private TimerTask audioTimerTask = null;
	public static final long AUDIO_WAITING_TIMEOUT = 12000;
	/**************/
	private UiEventReceiver uiBroadcastReceiver;
	private static final long REGISTRATION_WAITING_TIMEOUT = 12000;
	/*Call result timer*/
	public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
	/**
	 * Armed by sendCall. Both RESULT_CALL and the task itself touch this pair under the activity's
	 * monitor.
	 */
	private NamedTimer callResultTimer;
	private TimerTask callResultTimerTask = null;
	/**
	 * Milliseconds between the recent-call end and start times, or -1 when there is no session or
	 * recent item. closeActivity compares it with ten minutes to decide whether to offer the
	 * rating screen.
	 */
	private long callDuration=0;
	
	public CallingFragmentActivity() {
		sInstance = this;
	}

	/**
	 * Order matters here. The window flags and theme come before the layout, the engine services
	 * start before any session work, and the UI receiver is registered before
	 * createCallIfBundleExist starts the call, so broadcasts sent from then on can be received.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG,"PING-PONG onCreate");
		ZangiWrapper.setStatisticListener(this);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		// Lets the call screen turn the screen on, keep it on, appear over the keyguard and
		// dismiss it, and ignores cheek presses while the phone is held to the ear.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		setContentView(R.layout.base_fragment_activity);
		// Captured once at creation. closeActivity uses it to send the task back when the call
		// ends.
		mStartedFromBackground=mEngine.isBackgroundMode();

        // Core services start before data services, and both start only when the engine is not
        // already running.
        if(!mEngine.isStarted()){
            mEngine.startCoreServices();
			mEngine.startDataServices();
        }

		// A missing CALL_STATE_KEY reads as 0, so the incoming-call screen is the default.
		prepareNewCallState();
		uiBroadcastReceiver=new UiEventReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalrebex.wizzy.ACTION_UI_EVENT");
		Logger.debug(TAG, "PING-PONG onCreate registerReceiver");
		registerReceiver(uiBroadcastReceiver, intentFilter);
		createCallIfBundleExist(getIntent());
	}

    /**
     * Installs the fragment that matches CALL_STATE_KEY and makes it the current processor. Any
     * value outside 0 to 3 leaves the screen and processor unchanged. executePendingTransactions
     * applies the swap at once, so currentUIProccessor matches what is attached before the next
     * event arrives. The video branch uses commit(), which, unlike commitAllowingStateLoss, throws
     * IllegalStateException when called after the activity state has been saved.
     */
    private void prepareNewCallState() {
    	int state = MainZangiActivity.getArguments().getInt(AppConstants.CALL_STATE_KEY, 0);;
    	switch (state) {
        case STATE_INCOMING:
            IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
            currentUIProccessor = incomingCallFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingCallFragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
            break;
        case STATE_OUTGOING:
            OutgoingCallScreen outgoingCallFragment = new OutgoingCallScreen();
            currentUIProccessor = outgoingCallFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingCallFragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            break;
        case STATE_INCALL:
        	InCallScreen inCallFragment = (InCallScreen) Fragment.instantiate(this, InCallScreen.class.getName());
            currentUIProccessor = inCallFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            break;
        case STATE_VIDEOCALL:
        	VideoCallScreen videoFragment = (VideoCallScreen) Fragment.instantiate(this, VideoCallScreen.class.getName());
            currentUIProccessor = videoFragment;
            currentVideoCallProcessor = videoFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            break;
        }
	}

    /**
     * Static, and holds the activity only weakly, so the registered receiver does not keep a
     * destroyed activity reachable. Once the reference is cleared, broadcasts are ignored.
     */
    private static final class UiEventReceiver extends BroadcastReceiver {

		private final WeakReference<CallingFragmentActivity> activityRef;

		public UiEventReceiver(CallingFragmentActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive");
			CallingFragmentActivity activity = activityRef.get();
			if (activity != null) {
			// Only the UI event action is handled, matching the filter registered in onCreate.
			if ("com.zalrebex.wizzy.ACTION_UI_EVENT".equals(intent.getAction())) {
				ZangiUIEventArgs eventArgs = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
				Logger.info(TAG, "event args");
					if (eventArgs == null) {
						Logger.info(TAG, "Invalid event args");
					} else {
						String sessionId = eventArgs.getSessionId();
						CallSession session = null;

						// Events without a session id, or whose id is no longer in the CallSession
						// registry, are dropped before they reach any screen.
						if (sessionId == null) {
							Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
							return;
						} else {
							session = CallSession.getSession(sessionId);
						}
						if (session == null) {
							Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive session is null");
							return;
						}
						Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
						// The id is compared with AV_SESSION_ID in the shared bundle, not with
						// mAVSession. Events for any other session are only logged, so a second
						// call cannot change this screen.
						Bundle arguments = MainZangiActivity.getArguments();
						String currentSessionId = arguments.getString("com.zalrebex.wizzy.AV_SESSION_ID");
						Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=" + currentSessionId);
						if (currentSessionId != null && currentSessionId.equals(sessionId)) {
							switch (eventArgs.getEventType()) {
								// Switches to the incoming screen. An IllegalStateException from
								// the fragment manager is logged rather than ending the receiver.
								case INCOMING:
									try {
										Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");
										IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
										activity.currentUIProccessor = incomingCallFragment;
										activity.getSupportFragmentManager()
												.beginTransaction().replace(R.id.main_layout_general,
														incomingCallFragment)
												.commitAllowingStateLoss();
										activity.getSupportFragmentManager()
												.executePendingTransactions();
									} catch (IllegalStateException e) {
										Logger.info(TAG, e.getMessage());
									}
									break;
								// Audio has arrived, so the watchdog armed by CONNECTED is stopped
								// before it hangs up the answering call 13500 ms after connect.
								case AUDIO:
									if (activity.audioTimer != null) {
										activity.audioTimer.cancel();
										activity.audioTimer.purge();
										activity.audioTimer = null;
										activity.audioTimerTask.cancel();
										activity.audioTimerTask = null;
									}
									break;
								// The phrase carries the video state: "true" asks for the video
								// screen, and anything else can return to the in-call screen.
								case MEDIA_UPDATED:
									Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
									String phrase = eventArgs.getPhrase();
									Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + phrase);
									activity.processVideoCall(phrase);
									break;
								// The audio watchdog is armed only for calls that are not
								// video-switched. If no AUDIO event follows within 13500 ms,
								// hangUpAnsweringCall runs. processInCall then posts the switch to
								// the in-call or video screen.
								case CONNECTED:
									if (!activity.getCurrentAvSession().isVideoSwitched()) {
										/* Audio Timer */
										activity.audioTimer = new NamedTimer("Audio Timer");
										activity.audioTimerTask = activity.getAudioTimerTask();
										activity.audioTimer.schedule(activity.audioTimerTask,
												AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
									}
									activity.processInCall();
									break;
								// Reaches the video screen only when one is installed, because
								// processVideoCallConnection checks for the video processor.
								case POOR_CONNECTION:
									phrase = eventArgs.getPhrase();
									activity.processVideoCallConnection(phrase);
									Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + phrase);
									v.a("Call POOR_CONNECTION", x.Info);
									break;
								// Only outgoing sessions get the busy screen. For an incoming
								// session the current screen stays, though it still receives the
								// event below.
								case FAILED:
									if (session.isOutgoing()) {
										BusyCallFragment busyFragment = new BusyCallFragment();
										busyFragment.setSession(session);
										activity.currentUIProccessor = busyFragment;
										activity.getSupportFragmentManager()
												.beginTransaction()
												.replace(R.id.main_layout_general,
														busyFragment)
												.commitAllowingStateLoss();
										activity.getSupportFragmentManager()
												.executePendingTransactions();
									}
									v.a("Call FAILED", x.Info);
									break;
								// Both answering cases bind the session to a fresh
								// AnsweringCallFragment before it is shown.
								case CLOSE_ANSWERING_OUTGOING:
									AnsweringCallFragment callFragment = new AnsweringCallFragment();
									callFragment.setSession(session);
									activity.currentUIProccessor = callFragment;
									activity.getSupportFragmentManager()
											.beginTransaction().replace(
													R.id.main_layout_general,
													callFragment)
											.commitAllowingStateLoss();
									activity.getSupportFragmentManager()
											.executePendingTransactions();
									break;
								case CLOSE_ANSWERING_INCOMING:
									Logger.debug(TAG, "!!!!!Terminated call");
									AnsweringCallFragment answeringFragment = new AnsweringCallFragment();
									answeringFragment.setSession(session);
									activity.currentUIProccessor = answeringFragment;
									activity.getSupportFragmentManager()
											.beginTransaction().replace(
													R.id.main_layout_general,
													answeringFragment)
											.commitAllowingStateLoss();
									activity.getSupportFragmentManager()
											.executePendingTransactions();
									break;
								// Uses the longer 500 ms delay before closeCall, instead of the
								// 100 ms used for termination.
								case CLOSE_CALL_RESULT:
									Logger.debug(TAG, "!!!!!Terminated call");
										/* Suicide Timer */
									activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
									activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
									activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_LONG_TIME);
									break;
								case BUSY:
									BusyCallFragment busyFragment = new BusyCallFragment();
									busyFragment.setSession(session);
									activity.currentUIProccessor = busyFragment;
									activity.getSupportFragmentManager()
											.beginTransaction().replace(
													R.id.main_layout_general,
													busyFragment)
											.commitAllowingStateLoss();
									activity.getSupportFragmentManager()
											.executePendingTransactions();
									break;
								// Both the waiting-to-terminate and the terminated states close
								// the activity 100 ms later, on the suicide timer's thread.
								case TERMWAIT:
								case TERMINATED:
									Logger.debug(TAG, "!!!!!Terminated call");
										/* Suicide Timer */
									activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
									activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
									activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
									break;
								case NO_AUDIO:
									Logger.debug(TAG, "!!!!!Terminated call");
									activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
									activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
									activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
									v.a("Call NO_AUDIO", x.Info);
									break;
								// For a call that was already connected, a timeout closes
								// everything after 100 ms. Before connection, the unavailable
								// screen is shown bound to the session instead.
								case REQUEST_TIME_OUT:
								case UNAVAILABLE:
									if (activity.getCurrentAvSession().isCallConnected()) {
										/* Suicide Timer */
										activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
										activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
										activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
									} else {
										UnavailableCallScreen unavailableCallFragment = new UnavailableCallScreen();
										unavailableCallFragment.setCallSession(session);
										activity.currentUIProccessor = unavailableCallFragment;
										activity.getSupportFragmentManager()
												.beginTransaction()
												.replace(R.id.main_layout_general,
														unavailableCallFragment)
												.commitAllowingStateLoss();
										activity.getSupportFragmentManager()
												.executePendingTransactions();
									}
									v.a("Call UNAVAILABLE", x.Info);
									break;
								// Holds the same monitor as the call-result task's run. Either
								// that task has already armed the message timer and it is
								// cancelled here, or the task finds its field null and does
								// nothing. The toast is then hidden and the session's own suicide
								// timer is extended.
								case RESULT_CALL:
									Logger.debug(TAG, "RESULT_CALL");
										/* Call result timer */
									synchronized (activity) {
									if (activity.callResultTimer != null) {
										activity.callResultTimer.cancel();
										activity.callResultTimer.purge();
										activity.callResultTimer = null;
										activity.callResultTimerTask.cancel();
										activity.callResultTimerTask = null;
									}
									if (activity.callResultMessageTimer != null) {
										activity.callResultMessageTimer.cancel();
										activity.callResultMessageTimer.purge();
										activity.callResultMessageTimer = null;
										activity.callResultMessageTimerTask.cancel();
										activity.callResultMessageTimerTask = null;
									}
									}
									activity.closeConnectingToastMessage();
									activity.mAVSession.extendSuicideTimer();
									break;
							}
							// Runs after the switch, so a screen installed just above also
							// receives the event that caused it.
							if (activity.currentUIProccessor != null) {
								Logger.info(TAG, "currentInviteProcessor processInviteEvent(args) called");
								activity.currentUIProccessor.onUiEvent(eventArgs);
							}
						} else {
							Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
						}
					}
			}
			}
		}

	}

	/**
	 * Acts only when the intent names a session still in the registry. The screen is rebuilt from
	 * CALL_STATE_KEY either way, but the call is started only for a session other than mAVSession,
	 * so a repeated intent for the same call does not start it twice.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (      intent.getExtras()!=null
                && intent.getExtras().getString("com.zalrebex.wizzy.AV_SESSION_ID")!=null
                && CallSession.getSession(intent.getExtras().getString("com.zalrebex.wizzy.AV_SESSION_ID"))!=null)
        {
            prepareNewCallState();
            String newSessionId = intent.getExtras().getString("com.zalrebex.wizzy.AV_SESSION_ID");
            if (mAVSession == null || !newSessionId.equals(mAVSession.getId())) {
                createCallIfBundleExist(intent);
            }
            Logger.debug(TAG, "PING-PONG onNewIntent");
        }
	}

	/**
	 * Starts the call flow for the session named in the intent, and returns quietly when there are
	 * no extras, no id, no session, or the session is not active. If messaging is registered, the
	 * real call goes out at once. Otherwise a fake call runs while RegistrationReceiver and two
	 * check-phase timers decide between sending the call and closing the fake one. The call type
	 * is always 0 here.
	 */
	private void createCallIfBundleExist(Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras != null) {
			String string = extras.getString("com.zalrebex.wizzy.AV_SESSION_ID");

			if (string == null) {
				return;
			}

			mAVSession = CallSession.getSession(string);

			if (mAVSession == null || !mAVSession.isActive()) {
				return;
			}

			KeepAliveTask keepAliveTask = new KeepAliveTask();
			if (NotificationEngine.getInstance2().getMessagingService().isRegistered()) {
				sendCall(0);
			} else {
				final AppSettings settings = NotificationEngine.getInstance2().getMessagingService();
				int callType = 0;
				registrationReceiver = new RegistrationReceiver(mAVSession, callType, this);
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");
				// The fake call starts before the receiver is registered, so any REGISTRATION_OK
				// it gets finds isFakeCall() true and sends the real call.
				mAVSession.startFakeCall();
				registerReceiver(registrationReceiver, intentFilter);
				// With the first check phase on, the connecting toast is delayed by that phase's
				// duration; otherwise it shows at once.
				if (settings.isFirstCheckPhaseEnabled()) {
					messageTimer = new NamedTimer("Message Timer");
					messageTimeTask = getMessageTimerTask();
					messageTimer.schedule(messageTimeTask, settings.getFirstCheckPhaseActualDuration());
					Logger.debug(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = "+settings.getFirstCheckPhaseActualDuration());
				} else {
					showConnectingToastMessage();
				}
				mRegistrationTimer = new NamedTimer("Registration timer");
				mRegistrationTimerTask = getRegistrationTimerTask();
				mRegistrationTimer.schedule(mRegistrationTimerTask,settings.getSecondCheckPhaseActualDuration());
				Logger.debug(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = "+settings.getSecondCheckPhaseActualDuration());
				Logger.debug(TAG, "PING-PONG FakeCallCreated");
			}
		}
	}

    /**
     * Starts the call and arms a 7000 ms result timer. Without a RESULT_CALL, that timer shows the
     * toast and schedules a busy hang-up 5000 ms later.
     */
    private void sendCall(int callType) {
		Logger.debug(TAG, "CHECK_PHASE sendCall() = ");
		mAVSession.startCall(callType);
        callResultTimer = new NamedTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

	/**
	 * Holds both the activity and the session weakly, and captures the call type to use once
	 * registration succeeds.
	 */
	private static final class RegistrationReceiver extends BroadcastReceiver {

		private final WeakReference<CallingFragmentActivity> activityRef;
		private final WeakReference<CallSession> sessionRef;
		private final int callType;

		public RegistrationReceiver(CallSession session, int callType, CallingFragmentActivity activity) {
			this.activityRef = new WeakReference<>(activity);
			this.sessionRef = new WeakReference<>(session);
			this.callType = callType;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
            CallingFragmentActivity activity = activityRef.get();
			if (activity !=null && "com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
				ZangiRegistrationEventArgs eventArgs = intent
						.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
				Logger.info(TAG, "event args");
				if (eventArgs == null) {
					Logger.info(TAG, "Invalid event args");
				} else {
					switch (eventArgs.getEventType()) {
					// Cancels both check-phase tasks and timers, so neither the toast nor
					// closeFakeCall fires. It sends the real call only if the session is still
					// fake, then unregisters itself so the call is sent once. Other event types
					// leave the receiver registered.
					case REGISTRATION_OK:
						if (activity.messageTimeTask != null) {
							activity.messageTimeTask.cancel();
							activity.messageTimeTask = null;
						}
						if (activity.messageTimer != null) {
							activity.messageTimer.cancel();
							activity.messageTimer.purge();
							activity.messageTimer = null;
						}
						if (activity.mRegistrationTimer != null) {
							activity.mRegistrationTimer.cancel();
							activity.mRegistrationTimer.purge();
							activity.mRegistrationTimer = null;
						}
						if (activity.mRegistrationTimerTask != null) {
							activity.mRegistrationTimerTask.cancel();
							activity.mRegistrationTimerTask = null;
						}

						if (sessionRef.get().isFakeCall()) {
							activity.sendCall(callType);
						}

						// The guard matters because closeFakeCall, closeCall and onDestroy also
						// unregister this receiver, and unregistering one that is not registered
						// throws IllegalArgumentException.
						if (activity.isReceiverRegistered(this)) {
							activity.unregisterReceiver(this);
						}
						break;

					default:
						break;
					}
				}
			}
		}
	}
    
    /**
     * Runs on the message timer's thread, so the toast change is posted to the UI thread inside
     * showConnectingToastMessage.
     */
    private TimerTask getMessageTimerTask() {
    	return new TimerTask() {
			@Override
			public void run() {
				Logger.debug(TAG,"PING-PONG getMessageTimerTask()()");
				showConnectingToastMessage();
			}
		};
    }
    
    /**
     * Fires when registration did not succeed within the second check phase.
     */
    private TimerTask getRegistrationTimerTask() {
    	return new TimerTask() {
			@Override
			public void run() {
				Logger.debug(TAG,"PING-PONG getRegistrationTimerTask()");
				closeFakeCall();
			}
		};
    }
    
    /**
     * Ends the wait for registration: it unregisters the receiver, cancels both check-phase
     * timers, and hangs up the session only if it is still a fake call. It does not finish the
     * activity itself.
     */
    public void closeFakeCall() {
    	Logger.debug(TAG,"PING-PONG closeFakeCall()");

		final long finishTime=System.currentTimeMillis();
		Logger.debug(TAG, "!!!!!Finish time = " + finishTime);

		if (isReceiverRegistered(registrationReceiver)) {
			unregisterReceiver(registrationReceiver);
			}
        if (messageTimeTask != null) {
        	messageTimeTask.cancel();
        	messageTimeTask = null;
        }
        if (messageTimer != null) {
        	messageTimer.cancel();
        	messageTimer.purge();
        	messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
        	mRegistrationTimerTask.cancel();
        	mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
        	mRegistrationTimer.cancel();
        	mRegistrationTimer.purge();
        	mRegistrationTimer = null;
        }
		if (getCurrentAvSession()!=null) {
			if (getCurrentAvSession().isFakeCall()) {
				getCurrentAvSession().hangUpFakeCall();
			}
		}
    }
	
	/**
	 * Posted to the UI thread because it is also reached from timer threads.
	 */
	private void closeConnectingToastMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					ConnectionToastManager.getInstance().setConnectingToastVisible(false);
			}
		});
	}

	private void showConnectingToastMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionToastManager.getInstance().setConnectingToastVisible(true);
			}
		});
	}
    
    /**
     * Fires when no audio was reported after connect. It looks up the session fresh, so it does
     * nothing if the session has been removed.
     */
    private TimerTask getAudioTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				CallSession session = getCurrentAvSession();
				if (session != null) {
					session.hangUpAnsweringCall();
				}
			}
		};
	}
	
	/**
	 * Stores the video flag that InCallRunnable reads to choose between the video and in-call
	 * screens. closeActivity resets it to false. commit() writes synchronously.
	 */
	public void callVideo(boolean videoIsOn) {
		SharedPreferences prefs = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConstants.VIDEO_CALL_KEY, videoIsOn);
        editor.commit();
	}

	/**
	 * The phrase "true", compared without case, asks for video. If no video screen is active and
	 * the current one is not video, the video fragment swap is posted. If the app is in the
	 * background or the current screen is not video, the state becomes STATE_VIDEOCALL when there
	 * is no session or it is connected. Any other phrase returns to InCallScreen if video is
	 * showing but the active session has video off. When called on the handler's thread, a
	 * processor created by the posted runnable does not exist yet at the final forward.
	 */
	@Override
	public void processVideoCall(String phrase) {
		Logger.debug(TAG,"PING-PONG processVideoCall MEDIA_UPDATED");
		chatScreenButtonsState = true;
        if ("true".equalsIgnoreCase(phrase)) {
			if (!VideoCallScreen.isActive) {
				if (!(currentUIProccessor instanceof VideoCallScreen)) {
					videoCallHandler.post(new VideoCallRunnable(this));
				}
				if (ZangiApplication.isAppInBackground() || !(currentUIProccessor instanceof VideoCallScreen)) {
					if (mAVSession == null || mAVSession.isCallConnected()) {
						MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, STATE_VIDEOCALL);
						Logger.debug(TAG,"PING-PONG processVideoCall showCallScreen !!!!!");
						/* Show call */
						((NotificationEngine) NotificationEngine.getInstance2()).getCallStateHelper().isAvailable();
					}
				}
			}
        } else {
            // Uses the registry's active session rather than mAVSession to check whether video is
            // still on.
            if (VideoCallScreen.isActive && !CallSession.getActiveSession().isVideoOn()) {
				Logger.debug(TAG,"PING-PONG processVideoCall SCREEN IN CALL !!!!!");
				MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, STATE_INCALL);
            	InCallScreen inCallScreen = (InCallScreen) Fragment.instantiate(this, InCallScreen.class.getName());
                currentUIProccessor = inCallScreen;
                currentVideoCallProcessor = null;
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallScreen).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        if (currentVideoCallProcessor != null) {
        	currentVideoCallProcessor.processVideoCall(phrase);
		}
	}

    /**
     * Full teardown. It cancels every timer and task and the registration receiver, then closes
     * the session and the activity. terminateSession must run before closeActivity, because it
     * sets the callDuration that closeActivity checks. It can run on a suicide timer thread, and
     * cancelling that timer from inside its own task still lets the running task finish.
     */
    public void closeCall() {
		Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall()");
    	final long finishTime=System.currentTimeMillis();
    	Logger.debug(TAG, "!!!!!Finish time = " + finishTime);

		if (mTimerTaskSuicide != null) {
			mTimerTaskSuicide.cancel();
			mTimerTaskSuicide = null;
		}
		if (mTimerSuicide != null) {
			mTimerSuicide.cancel();
			mTimerSuicide.purge();
			mTimerSuicide = null;
		}

		if (isReceiverRegistered(registrationReceiver)) {
			unregisterReceiver(registrationReceiver);
			}

        if (messageTimeTask != null) {
        	messageTimeTask.cancel();
        	messageTimeTask = null;
        }
        if (messageTimer != null) {
        	messageTimer.cancel();
        	messageTimer.purge();
        	messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
        	mRegistrationTimerTask.cancel();
        	mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
        	mRegistrationTimer.cancel();
        	mRegistrationTimer.purge();
        	mRegistrationTimer = null;
        }
		if (audioTimer != null) {
			audioTimer.cancel();
			audioTimer.purge();
			audioTimer = null;
			audioTimerTask.cancel();
			audioTimerTask = null;
		}
		if (callResultTimer != null) {
			callResultTimer.cancel();
			callResultTimer.purge();
			callResultTimer = null;
			callResultTimerTask.cancel();
			callResultTimerTask = null;
		}
		if (callResultMessageTimer != null) {
			callResultMessageTimer.cancel();
			callResultMessageTimer.purge();
			callResultMessageTimer = null;
			callResultMessageTimerTask.cancel();
			callResultMessageTimerTask = null;
		}
        terminateSession();
        closeActivity();
    }

	/**
	 * Resets the video preference, CALL_OUT_ACTION and both static flags, and sends the task back
	 * only when the call began in the background and no chat is being opened. After finish it may
	 * offer the rating screen. For example, an 11-minute call (660000 ms), with a shown count of 1
	 * and a last prompt two days ago, qualifies. A callDuration of -1 never does.
	 */
	protected void closeActivity() {
		Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
		callVideo(false);
		NotificationEngine.getInstance2().getAudioEngine().putBoolean("CALL_OUT_ACTION", false);
		chatScreenButtonsState = false;
		VideoCallScreen.isActive = false;
		if (isStartedFromBackground() && !openChat) {
			moveTaskToBack(true);
		}
		finish();
		Logger.debug(TAG, "!!!!!Activity finish");
			/* Call duration */
			Logger.debug(TAG, "closeActivity() Call_Duration = " + callDuration);
			if (callDuration >= 600000L) {
				// Both settings are stored as strings. The "0" defaults give a count of 0 and a
				// last prompt at time 0, so the first long call passes the 24-hour check.
				int shownCount = Integer.valueOf(NotificationEngine.getInstance2().getRegistrationService().getSetting(AppConstants.CALL_SHOWN_COUNT_KEY, "0"));
				long lastPromtTime = Long.parseLong(NotificationEngine.getInstance2().getRegistrationService().getSetting(AppConstants.CALL_LAST_PROMPT_KEY, "0"));
				if (shownCount >= 0 && shownCount <= 2
						&& System.currentTimeMillis() - lastPromtTime >= 86400000L) {
					startActivity(new Intent(this, RateShareInviteActivity.class));
					Logger.debug(TAG, "startActivity()  RateShareInviteActivity");
				}
			}
    }

	/**
	 * The identity check makes a task that has been replaced or cleared by RESULT_CALL or
	 * closeCall do nothing. The lock is shared with the RESULT_CALL branch so the two cannot
	 * interleave.
	 */
	private TimerTask getCallResultTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (CallingFragmentActivity.this) {
				if (callResultTimerTask == this && getCurrentAvSession() != null) {
					showConnectingToastMessage();
					Logger.debug(TAG, "CHECK_PHASE getCallResultTimerTask()");
					callResultMessageTimer = new NamedTimer("Call Result Message Timer");
					callResultMessageTimerTask = getCallResultMessageTimerTask();
					callResultMessageTimer.schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
				}
				}
			}
		};
	}

    /**
     * Last step of the call-result wait: hangs up the current session as busy, if it still exists.
     */
    private TimerTask getCallResultMessageTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				CallSession session = getCurrentAvSession();
				Logger.debug(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
				if (session != null) {
					session.hangUpBusyCall();
				}
			}
		};
	}

	/**
	 * Records callDuration from the session's recent call, for example an end of 661000 and a
	 * start of 1000 give 660000. It then closes the call unless it is on local hold. A fake call
	 * is closed whether or not it is on hold. Finally the session is removed from the registry, so
	 * later lookups by its id return null.
	 */
	protected void terminateSession() {
		Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() terminateSession()");
		CallSession session = getCurrentAvSession();
			if (session == null) {
				/* Call duration */
				callDuration = -1;
				Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
				return;
			}
		String sessionId = session.getId();
		/* Call duration */
		ZangiRecentItem recentCall = session.getRecentCall();
		if (recentCall != null) {
			callDuration = recentCall.getEndTime() - recentCall.getStartTime();
		} else {
			callDuration = -1;
		}
		Logger.debug(TAG, "Call_Duration = " + callDuration);
		Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
		CallSession sessionToClose = CallSession.getSession(sessionId);
		if (sessionToClose != null && !sessionToClose.isLocalHold()) {
			Logger.debug(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
			sessionToClose.closeCall();
			Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
		}
		if (sessionToClose.isFakeCall()) {
			sessionToClose.closeCall();
		}
		CallSession.removeSession(sessionToClose);
		Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
	}

	/**
	 * Only hangs up the fake call. Unlike terminateSession it leaves the session registered and
	 * does not touch callDuration.
	 */
	protected void terminateFakeSession() {
		Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() terminateSession()");
		CallSession session = getCurrentAvSession();
		if (session == null) {
			Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
			return;
		}
		String sessionId = session.getId();
		Logger.debug(TAG,"PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
		CallSession.getSession(sessionId).hangUpFakeCall();
    }
    
    /**
     * Runs the whole closeCall teardown on the suicide timer's thread.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    /**
     * Looked up from the shared bundle on every call, so it can differ from mAVSession, which
     * comes from the launching intent. It returns null when no id is stored or the session was
     * removed.
     */
    protected CallSession getCurrentAvSession() {
        Bundle bundle = MainZangiActivity.getArguments();
        String sessionId = bundle.getString("com.zalrebex.wizzy.AV_SESSION_ID");
        return sessionId==null? null : CallSession.getSession(sessionId);
    }
    
    public boolean isStartedFromBackground() {
    	return mStartedFromBackground;
    }

	/**
	 * Posted rather than run directly, so the screen swap happens after the CONNECTED event has
	 * also been forwarded to the current fragment.
	 */
	@Override
	public void processInCall() {
		inCallHandler.post(new InCallRunnable(this));
	}

	/**
	 * Cancels every timer, unregisters both receivers, and cancels call notifications, but leaves
	 * the session itself alone; closing the session belongs to closeCall.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Logger.debug(TAG, "PING-PONG onDestroy");
        chatScreenButtonsState = false;
		if (mTimerTaskSuicide != null) {
			mTimerTaskSuicide.cancel();
			mTimerTaskSuicide = null;
		}
		if (mTimerSuicide != null) {
			mTimerSuicide.cancel();
			mTimerSuicide.purge();
			mTimerSuicide = null;
		}

		if (isReceiverRegistered(registrationReceiver)) {
			unregisterReceiver(registrationReceiver);
		}
		if (isReceiverRegistered(uiBroadcastReceiver)) {
			unregisterReceiver(uiBroadcastReceiver);
		}

		if (messageTimeTask != null) {
			messageTimeTask.cancel();
			messageTimeTask = null;
		}
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer.purge();
			messageTimer = null;
		}
		if (mRegistrationTimerTask != null) {
			mRegistrationTimerTask.cancel();
			mRegistrationTimerTask = null;
		}
		if (mRegistrationTimer != null) {
			mRegistrationTimer.cancel();
			mRegistrationTimer.purge();
			mRegistrationTimer = null;
		}
		if (audioTimer != null) {
			audioTimer.cancel();
			audioTimer.purge();
			audioTimer = null;
			audioTimerTask.cancel();
			audioTimerTask = null;
		}
		if (callResultTimer != null) {
			callResultTimer.cancel();
			callResultTimer.purge();
			callResultTimer = null;
			callResultTimerTask.cancel();
			callResultTimerTask = null;
		}
		if (callResultMessageTimer != null) {
			callResultMessageTimer.cancel();
			callResultMessageTimer.purge();
			callResultMessageTimer = null;
			callResultMessageTimerTask.cancel();
			callResultMessageTimerTask = null;
		}
        long onDestrOy = System.currentTimeMillis();
        Logger.debug(TAG, "!!!!!On destroy time = " + onDestrOy);
        ((NotificationEngine)NotificationEngine.getInstance2()).cancelCallNotifications();
        sInstance = null;
        Logger.debug(TAG, "PING-PONG onDestroy sInstance=null");
        long finishDest = System.currentTimeMillis();
        Logger.debug(TAG, "!!!!!Destroy finished = " + (finishDest - onDestrOy));
    }

	/**
	 * Back closes the first open chat panel in this order: emoticon, file transfer, voice, one
	 * panel per press. With no chat panel open, Back is still consumed, so it never leaves the
	 * call screen. Every other key returns false.
	 */
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if(getChatFragment() != null){
				if (getChatFragment().isEmoticonPanelVisible()) {
					getChatFragment().hideEmoticonPanel();
					handled  =  true;
					break;
				}
		        if (getChatFragment().isFileTransferPanelVisible()) {
		        	getChatFragment().hideFileTransferPanel();
		            handled  = true;
		            break;
		        }
		        if (getChatFragment().isVoicePanelVisible()) {
		        	getChatFragment().hideVoicePanel();
		        	handled  =  true;
					break;
		        }
		    }

		    handled  = true;
			break;

		}

		return handled;
	}

    /**
     * Null until setChatFragment is called.
     */
    @Override
    public ConversationFragment getChatFragment() {
        return mScreenChat;
    }

    public void setChatFragment(ConversationFragment fragment) {
    	mScreenChat = fragment;
    }

    @Override
    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

	/**
	 * Installs a fresh outgoing-call screen and applies the transaction at once so the processor
	 * matches the screen.
	 */
	public void processOutgoingCall() {
		OutgoingCallScreen outgoingCallScreen = new OutgoingCallScreen();
		currentUIProccessor = outgoingCallScreen;
		getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingCallScreen).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void processVideoCallConnection(String phrase) {
		if (currentVideoCallProcessor != null) {
			currentVideoCallProcessor.processVideoCallConnection(phrase);
		}
	}

	/**
	 * Holds the activity weakly, and logs any exception from the fragment swap instead of letting
	 * it escape the handler.
	 */
	private static final class VideoCallRunnable implements Runnable {

		private final WeakReference<CallingFragmentActivity> activityRef;

		public VideoCallRunnable(CallingFragmentActivity activity){
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			try {
				CallingFragmentActivity activity = this.activityRef.get();
				if(activity != null){
					VideoCallScreen videoCallScreen = new VideoCallScreen();
					activity.currentUIProccessor = videoCallScreen;
					activity.currentVideoCallProcessor = videoCallScreen;
					activity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.main_layout_general, videoCallScreen).commitAllowingStateLoss();
					activity.getSupportFragmentManager().executePendingTransactions();
				}
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage(), e);
			}

		}
	}

	/**
	 * Picks the screen after connect from the stored video flag. With the flag on, it sets the
	 * video state and VIDEO_ENABLED_KEY and goes through processVideoCall("true"). With it off, it
	 * sets the in-call state and installs a fresh InCallScreen.
	 */
	private static final class InCallRunnable implements Runnable {

		private final WeakReference<CallingFragmentActivity> activityRef;

		public InCallRunnable(CallingFragmentActivity activity){
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			try {
				CallingFragmentActivity activity = this.activityRef.get();
				if(activity != null){
					SharedPreferences prefs = activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
					boolean videoIsOn = prefs.getBoolean(AppConstants.VIDEO_CALL_KEY, false);
					if (videoIsOn) {
						MainZangiActivity.getArguments().putBoolean(AppConstants.VIDEO_ENABLED_KEY, true);
						MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, STATE_VIDEOCALL);
						activity.processVideoCall("true");
						chatScreenButtonsState = true;
					} else {
						MainZangiActivity.getArguments().putInt(AppConstants.CALL_STATE_KEY, STATE_INCALL);
						MainZangiActivity.getArguments().putBoolean(AppConstants.VIDEO_ENABLED_KEY, false);
						InCallScreen inCallScreen = new InCallScreen();
						activity.currentUIProccessor = inCallScreen;
						activity.getSupportFragmentManager().beginTransaction()
								.replace(R.id.main_layout_general, inCallScreen).commitAllowingStateLoss();
						activity.getSupportFragmentManager().executePendingTransactions();
					}
				}
			} catch (Exception e){
				Logger.error(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Per-type statistics are ignored here; only the count in updateBCStatistic is kept.
	 */
	@Override
	public void updateStatistic(int statisticTypeKey, int dbcId, double value) {
	}

	/**
	 * Overwrites BC_COUNT in the configuration service with the latest count.
	 */
	@Override
	public void updateBCStatistic(int statisticCount) {
		Logger.debug("statisticsBCHandler", "CallingFragmentActivity");
		mConfigurationService.putInt("BC_COUNT", statisticCount);
	}
}
