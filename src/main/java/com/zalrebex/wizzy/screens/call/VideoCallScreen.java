/*
 * Runs the in-call video screen as a fragment. It builds the call controls, attaches the local
 * camera preview and the remote renderer to the current CallSession, and embeds a
 * ConversationFragment so the user can chat during the call. Call progress arrives through
 * onUiEvent, audio-route changes through the notifier callbacks registered in onAttach, and chat
 * requests through a broadcast receiver; each of these adjusts views and the shared call object.
 * Several NamedTimers drive the UI: a 1.5 s answering label, a once-per-second duration clock, and
 * a 12 s auto-hide of the controls. Opening the chat shrinks the remote video into a
 * half-screen-width square and sets the static isFullScreenVideo flag, which many layout branches
 * read; onDetach undoes the listeners, receiver, flags and orientation lock.
 */
package com.zalrebex.wizzy.screens.call;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.logging.EventLogger;
import com.analytics.logging.LogLevel;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.wizzy.gallery.GalleryMainActivity;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.wizzy.screens.call.listeners.CallActivityCallbacks;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.sms.FilePickerActivity;
import com.zalrebex.wizzy.screens.sms.TakePhotoActivity;
import com.zalrebex.wizzy.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.PreviewAvailableListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for audio-route, media-state, media-event and statistic callbacks;
 * onAttach and onCreateView register it, and onDetach removes the notifier registrations.
 */
public class VideoCallScreen extends BaseCallFragment implements AudioRouteListener, AudioRouteListener2,
        CallMediaListener, CallMediaStateListener, CallMediaEventListener, StatisticListener {

    /**
     * Serves as the log tag and is also passed to setPendingNumber by the constructor.
     */
    private static final String TAG = VideoCallScreen.class.getCanonicalName();

    /**
     * Static, so other classes can read it without a reference to this fragment; set to true in
     * onCreateView and by the send-message button, and cleared in onDetach.
     */
    public static boolean isActive = false;
    /**
     * True while the chat panel is open, that is, while the remote video is shrunk into the
     * half-width square above the chat; setChatVisible sets and clears it, and onDetach resets it.
     * setChatHeight, processVideoCall, the drag listener and the video-off task all branch on it,
     * and callers pass it to toggleControlsVisibility.
     */
    public static boolean isFullScreenVideo = false;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    private RelativeLayout headsetLayout;
    private RelativeLayout speakerLayout;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout dragView;
    private RelativeLayout speakerOptions;

    private ImageView speakerOpt;
    private ImageView speakerButton;
    private ImageView microphoneButton;
    private ImageView headsetOpt;
    private ImageView bluetoothOpt;
    private ImageView chooseCameraButton;
    private ImageView toggleCameraImage;
    private ImageView turnOnCameraInSwipe;
    private ImageView videoCallUnderline;

    private FrameLayout poorConnectionLayout;
    private FrameLayout conversationFrame;
    private FrameLayout remoteFrameLayout;

    private NativeGL20RendererYUV remoteVideoRenderer;

    private AbsoluteLayout remoteAbsLayout;

    private LinearLayout optionsLayout;
    private LinearLayout endCallButton;

    private TextView timerTextView;
    private TextView rxTextView;
    private TextView bcCountTextView;
    private TextView txTextView;
    private TextView avTextView;

    /**
     * Schedules the 12 s auto-hide of the on-screen controls; toggleControlsVisibility cancels and
     * replaces it each time the controls are shown, and onPause cancels it.
     */
    private NamedTimer videoCallTimer;
    /**
     * Delays the handling of a "false" video state by 400 ms; see handleVideoState.
     */
    private NamedTimer videoOffTimer;
    /**
     * Shows the answering label 1.5 s after the view is created, unless an AUDIO event cancels it
     * first.
     */
    private NamedTimer audioWaitingTimer;
    /**
     * Ticks once per second to refresh the call duration label; created only in startCallTimer.
     */
    private NamedTimer callTimer;

    private boolean isBluetoothAvailable;
    private boolean isHeadsetConnected;
    private boolean isAudioDisabled;
    /**
     * Starts out true so that the first non-held tick of the call clock calls
     * enableAudioWhileCall. A held call on the speaker route sets it back to true through
     * disableAudioWhileCall.
     */
    private boolean audioControlsDisabled = true;
    private boolean isKeyboardVisible;

    private CallSession call;

    private String chatJid;

    /**
     * Milliseconds elapsed since the call started, recomputed on every clock tick.
     */
    private long callDurationMillis;

    // chat
    private ConversationFragment chatFragment;
    /**
     * Created when the soft keyboard hides with a non-zero delta; it restores the full chat height
     * after 200 ms and cancels itself.
     */
    private NamedTimer keyboardTimer;

    private MyProxyVideoProducerPreview localVideoPreview;

    private RelativeLayout localVideoLayout;
    private RelativeLayout slidingLayout;
    private ImageView maximizeView;
    private View verticalDividerLine;

    /**
     * Kept so that the event and end-call handlers can test for a pending answering label, cancel
     * it and null it.
     */
    private TimerTask audioWaitingTask;
    /**
     * Also acts as a guard: startCallTimer builds a new clock only while this is null, so only one
     * clock runs at a time.
     */
    private TimerTask callTimerTask;

    private SoftKeyboardHandledLinearLayout rootView;

    /*************************** Drag and snap support
     ************************************************************************/
    float dragStartX;
    /**
     * Current top-left margin of the draggable local preview; it changes only when a move keeps
     * the whole view inside slidingLayout.
     */
    float dragStartY;
    float snapOffset1, snapOffset2, snapOffset3, snapOffset4;
    /**
     * Candidate top-left position computed on each move, before the bounds check.
     */
    float draggedX, draggedY;
    /**
     * Finger x at ACTION_DOWN; horizontal drag distance is measured from here.
     */
    float touchDownX;
    /**
     * Shared between the drag listener and handleChatSwipe, so a vertical swipe is measured from
     * the last ACTION_DOWN either one saw.
     */
    float lastTouchY;

    /**
     * View.OnClickListener implementations *
     */
    private OnClickListener chooseCameraListener = new OnClickListener() {
        @Override
        public void onClick(View p_view) {

            // Turning video off also restores the off icon. If no remote audio is playing, the
            // code clears selection mode, unpauses the consumers when the speakerphone is on, and
            // calls the host activity's processInCall.
            if (call.isVideoOn()) {
                startOrStopVideo(false);
                hideOptions();
                chooseCameraButton.setImageResource(R.drawable.video_icon_video_call_off);
                if (!call.isAudioPlaying()) {
                    setSelectionMode(false);
                    if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                        call.setConsumersPaused(false);
                    }
                    if (getActivity() != null) {
                        ((CallActivityCallbacks) getActivity()).processInCall();
                    }
                }
            } else {
                startOrStopVideo(true);
                // Turning video on reattaches the drag handler to the preview container and asks
                // the call to send video before switching the icon.
                localVideoLayout.setOnTouchListener(dragTouchListener);
                setVideoSending(true);
                chooseCameraButton.setImageResource(R.drawable.video_icon_video_call);

            }
        }
    };

    private OnClickListener sendMessageListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // Closes the audio-route popup first so it does not stay over the chat, then flips the
            // chat panel to the opposite of its current state.
            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            Logger.debug(TAG, "sendMessageClickListener");
            animateChatPanel(!isChatOpen);
            isActive = true;
        }
    };

    private OnClickListener bluetoothListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // Each route listener follows the same pattern: route the audio, set the matching
            // icon, set the consumer pause state, then hide the chosen option and show the other
            // two while closing the popup.
            NotificationEngine.getInstance2().getAudioRouter().routeToBluetooth();
            speakerButton.setImageResource(R.drawable.bluetooth_icon_video_call);
            call.setConsumersPaused(false);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    private OnClickListener headsetListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            NotificationEngine.getInstance2().getAudioRouter().routeToEarpiece();
            speakerButton.setImageResource(R.drawable.headset_icon_video_call);
            call.setConsumersPaused(false);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    private OnClickListener speakerListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            NotificationEngine.getInstance2().getAudioRouter().routeToSpeaker();
            speakerButton.setImageResource(R.drawable.spiker_icon_video_call);
            // Consumers are paused only on the speaker route, here and in updateAudioControls;
            // every other route passes false.
            call.setConsumersPaused(true);
            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
        }
    };

    private OnClickListener microphoneListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            // Any open route popup is closed before the mic state flips, as with the other control
            // buttons.
            toggleMicrophone(microphoneButton);
        }
    };

    // Opens the chat panel (or refreshes read state) when a chat is requested during the call
    private BroadcastReceiver showChatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the display is portrait or square (height at least width). In
            // landscape the broadcast only reattaches the remote renderer, and that happens only
            // while the chat is open, because updateCameraDisplay receives isChatOpen as its force
            // flag.
            Display display = ((WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getRotation();
            updateCameraDisplay(isChatOpen);
            if (display.getHeight() >= display.getWidth()) {
                boolean show = intent.getBooleanExtra("show", false);
                Logger.debug("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + show);
                // If the broadcast names the chat that is already current, an open panel marks it
                // read, clears its notification and broadcasts a badge refresh; a closed panel
                // opens only when the "show" extra is true.
                if (getMessageService().getCurrentChatJid() != null
                        && getMessageService().getCurrentChatJid().equals(intent.getStringExtra("com.zalrebex.wizzy.user_jid"))) {
                    if (isFullScreenVideo) {
                        getContactService().markChatRead(getMessageService().getCurrentChatJid());
                        getAppInstance().hideNotification(getMessageService().getCurrentChatJid());
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                        }
                    } else if (show) {
                        animateChatPanel(true);
                    }
                } else if (show) {
                    // A message from another conversation switches the embedded chat to the
                    // sender's user name, taken from the JID extra, but only when "show" is true;
                    // the panel then opens if it is not open already.
                    String number = PhoneNumberUtils.extractUsername(intent.getStringExtra("com.zalrebex.wizzy.user_jid"));
                    getMessageService().setCurrentChat((ChatSession) null);
                    chatFragment.openChat(number, (ZangiContact) null);
                    if (!isFullScreenVideo && show) {
                        animateChatPanel(true);
                    }
                }
            }
        }
    };

    private OnClickListener speakerOptionsListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // Headset and Bluetooth entries are dimmed to alpha 125 and disabled when their device
            // is absent, and restored to 250 and enabled when present; the speaker entry is never
            // dimmed here.
            if (speakerOptions.isShown()) {
                speakerOptions.setVisibility(View.INVISIBLE);
            } else {
                if (isHeadsetConnected) {
                    headsetOpt.getBackground().setAlpha(250);
                    headsetLayout.setEnabled(true);
                } else {
                    headsetOpt.getBackground().setAlpha(125);
                    headsetLayout.setEnabled(false);
                }

                if (isBluetoothAvailable) {
                    bluetoothOpt.getBackground().setAlpha(250);
                    bluetoothLayout.setEnabled(true);
                } else {
                    bluetoothOpt.getBackground().setAlpha(125);
                    bluetoothLayout.setEnabled(false);
                }
                speakerOptions.setVisibility(View.VISIBLE);
            }
        }
    };

    private OnClickListener endCallListener = new OnClickListener() {
        @Override
        public void onClick(View p_view) {
            // Disabling the button first makes a repeated tap during hang-up do nothing. Both
            // timers are stopped and their tasks nulled before hangUpCall, so no tick can
            // overwrite the "call end" label.
            endCallButton.setEnabled(false);
            if (callTimerTask != null) {
                callTimer.cancel();
                callTimer.purge();
                callTimerTask.cancel();
                callTimerTask = null;
            }
            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }
            timerTextView.setText(R.string.call_end);
            hangUpCall();
        }
    };

    private OnClickListener toggleCameraListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // Flips whether the call sends local video, without starting or stopping the camera
            // preview.
            if (!call.isVideoSending()) {
                setVideoSending(true);

            } else {
                setVideoSending(false);
            }
        }
    };

    private OnClickListener switchCameraListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // With video already on, this only flips sending. With video off, it starts the
            // camera, lays the remote video out in the half-width chat mode, and swaps the overlay
            // icon to switch-camera.
            if (call.isVideoOn()) {
                if (!call.isVideoSending()) {
                    setVideoSending(true);

                } else {
                    setVideoSending(false);
                }
            } else {
                startOrStopVideo(true);
                // Screen dimensions come from the navigator under the key shown, with a default of
                // 0. Halving the stored width gives both the left margin and the square size, for
                // example 1080 gives 540.
                layoutRemoteVideo(getNavigator().getInt(
                        "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt(
                        "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
                turnOnCameraInSwipe
                        .setBackgroundResource(R.drawable.switch_video_camera);
                turnOnCameraInSwipe.bringToFront();
            }
        }
    };

    private OnClickListener maximizeListener = new OnClickListener() {

        @Override
        public void onClick(View p_view) {
            // Closing the chat panel restores the full-screen remote video layout.
            animateChatPanel(false);
        }
    };

    int topOffset = 0;
    /**
     * Height the chat panel opens to: the stored screen height, minus half the stored width (the
     * remote square above it), minus the navigation and status bars. For example, 1920 - 1080/2 -
     * 0 - 72 = 1308. It is evaluated once, when the fragment is constructed.
     */
    int chatMaxHeight = getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0)
            - getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2 - getNavigationBarHeight(
            ZangiMainApplication.getContext(), Configuration.ORIENTATION_PORTRAIT) - getStatusBarHeight();
    /**
     * Whether the chat panel is shown. setChatVisible returns early when asked for the state it
     * already has.
     */
    boolean isChatOpen = false;

    /**
     * Tags the pending number with TAG and marks this fragment as the VIDEO_CALL screen type for
     * the base class.
     */
    public VideoCallScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(BaseCallFragment.ScreenType.VIDEO_CALL);
    }

    float scale = 0;

    /**
     * Reads the framework "status_bar_height" dimension in pixels and returns 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        Resources resources = ZangiMainApplication.getContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Counts a navigation bar only when the stored screen height exceeds the stored real height by
     * more than 90 px. For example, 1920 against 1794 differs by 126, so the framework dimension
     * for the given orientation is used; otherwise the result is 0.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        int result = 0;
        if (getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0) - getNavigator().getInt(Constants.REAL_SCREEN_HEIGHT_KEY, 0) > 90) {
            Resources resources = context.getResources();
            int resourceId = 0;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                resourceId = resources.getIdentifier("navigation_bar_height",
                        "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(
                        "navigation_bar_height_landscape", "dimen", "android");
            }
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /********************************************************************************************/

    @Override
    public void onAttach(Activity p_activity) {
        // Joins the audio router's three notifier lists and reads the current Bluetooth and
        // headset availability from them, so the route popup is correct before any change callback
        // arrives. onDetach undoes each registration.
        super.onAttach(p_activity);
        getAppInstance().getAudioRouter().getMediaEventNotifier().addListener(this);
        getAppInstance().getAudioRouter().getMediaStateNotifier().addListener(this);
        getAppInstance().getAudioRouter().getMediaListeners().addListener(this);
        isBluetoothAvailable = getAppInstance().getAudioRouter().getMediaEventNotifier().isActive();
        isHeadsetConnected = getAppInstance().getAudioRouter().getMediaStateNotifier().isActive();
        // Registered on the activity here and unregistered in onDetach; the pair must stay
        // balanced, or unregisterReceiver would throw.
        getActivity().registerReceiver(showChatReceiver,
                new IntentFilter(AppConstants.SHOW_CHAT_ACTION));
        Logger.debug(TAG, "!!!!!onAttach");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onConfigurationChanged(Configuration configuration) {
        // A null call means the view was never created, so the video adjustment is skipped and
        // only the locale refresh runs.
        if (call != null) {
            Display display = ((WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The underline shows only in portrait (height greater than width).
            int rotation = display.getRotation();

            if (display.getHeight() > display.getWidth()) {
                videoCallUnderline.setVisibility(View.VISIBLE);
            } else {
                videoCallUnderline.setVisibility(View.GONE);
            }

            // Maps display rotation to the producer angle as 360 minus the rotation in degrees:
            // rotation 1 (90°) gives 270, 2 gives 180, 3 (270°) gives 90, and anything else gives
            // 0. The preview is then laid out again.
            switch (rotation) {
                case 1:
                    call.configureVideoProducer(true, 270);
                    updateVideoLayout();
                    break;
                case 2:
                    call.configureVideoProducer(true, 180);
                    updateVideoLayout();
                    break;
                case 3:
                    call.configureVideoProducer(true, 90);
                    updateVideoLayout();
                    break;
                default:
                    call.configureVideoProducer(true, 0);
                    updateVideoLayout();
                    break;
            }
        }
        super.onConfigurationChanged(configuration);
        // Reapplies the saved language after every configuration change, using the device default
        // language when the setting is "default".
        String savedLocale = NotificationEngine.getInstance2().getSettings().getString(AppConstants.LANGUAGE_KEY, "default");
        if (!savedLocale.equals("default")) {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), savedLocale);
        } else {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container,
                             Bundle p_savedInstanceState) {

        Logger.debug(TAG, "!!!!!onCreateView");
        // Keeps the display awake for the whole call, through both the window flag and the root
        // view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = (SoftKeyboardHandledLinearLayout) p_inflater.inflate(R.layout.view_call_incall_video,
                p_container, false);

        if (!rootView.getKeepScreenOn()) {
            rootView.setKeepScreenOn(true);
        }
        // The statistic listener is registered before the session is fetched; updateStatistic and
        // updateBCStatistic then only hide their labels.
        ZangiWrapper.setStatisticListener(this);
        call = getCurrentSession();
        // Keyboard height arrives as rootView.delta. Deltas between 100 and 200 px are zeroed, and
        // the chat panel shrinks to min(panel height, chatMaxHeight) minus the delta. For example,
        // a 1308 panel with a 700 delta becomes 608. setChatHeight ignores this while the chat is
        // closed.
        rootView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.KeyboardVisibilityListener() {
            int baseDelta = 0;

            @Override
            public void onKeyboardShown() {
                if (rootView.delta > 100 && rootView.delta < 200) {
                    rootView.delta = 0;
                }
                if (rootView.delta > 300) {
                    rootView.delta = rootView.delta - baseDelta;
                }
                setChatHeight(Math.min(dragView.getHeight(), chatMaxHeight) - rootView.delta);
                isKeyboardVisible = true;
            }

            @Override
            public void onKeyboardHidden() {
                // With a non-zero delta, the full height comes back after 200 ms through a
                // keyboard timer; with no delta it is restored at once.
                baseDelta = 0;
                if (rootView.delta > 0) {
                    keyboardTimer = new NamedTimer("keyboard_timer");
                    keyboardTimer.schedule(createRestoreChatHeightTask(), 200);
                } else {
                    setChatHeight(chatMaxHeight);
                }
                isKeyboardVisible = false;
            }
        });

        // A call that started as video waits 1.5 s and then shows "answering" until an AUDIO event
        // starts the clock. A call switched from audio already has media, so the clock starts
        // immediately.
        if (!call.isVideoSwitched()) {
            audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
            audioWaitingTask = createAnsweringTimerTask();
            audioWaitingTimer.schedule(audioWaitingTask, 1500L);
        } else {
            startCallTimer();
        }
        videoCallUnderline = (ImageView) rootView.findViewById(R.id.video_call_underline);
        dragView = (RelativeLayout) rootView.findViewById(R.id.dragView);
        conversationFrame = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        remoteAbsLayout = (AbsoluteLayout) rootView.findViewById(R.id.remote_abs_layout);
        slidingLayout = (RelativeLayout) rootView.findViewById(R.id.sliding_layout);
        localVideoLayout = (RelativeLayout) rootView.findViewById(R.id.local_video_relative_layout);
        poorConnectionLayout = (FrameLayout) rootView.findViewById(R.id.poor_connection_layout);
        toggleCameraImage = (ImageView) rootView.findViewById(R.id.toggle_camera_image_view);
        verticalDividerLine = rootView.findViewById(R.id.video_vertical_divider_line);
        turnOnCameraInSwipe = (ImageView) rootView.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeView = (ImageView) rootView.findViewById(R.id.maximize_view);

        // A fresh chat fragment is created for each view. It is handed to the host activity and
        // added as a child, so it shares this fragment's lifecycle.
        chatFragment = new ConversationFragment();

        // Other conversation-related activities are finished only when a ConversationActivity
        // instance exists; otherwise they are left running.
        if (ConversationActivity.sInstance != null) {
            ConversationActivity.sInstance.finish();
            if (TakePhotoActivity.sInstance != null) {
                TakePhotoActivity.sInstance.finish();
            }
            if (ZangiImagesGalleryFragmentActivity.sInstance != null) {
                ZangiImagesGalleryFragmentActivity.sInstance.finish();
            }
            if (FilePickerActivity.sInstance != null) {
                FilePickerActivity.sInstance.finish();
            }
            if (GalleryMainActivity.sInstance != null) {
                GalleryMainActivity.sInstance.finish();
            }
        }

        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = true;
            ((CallingFragmentActivity) getActivity()).setChatFragment(chatFragment);
        }

        // The child transaction is committed asynchronously, so chatFragment's views, such as
        // messageInput, are only available after it runs.
        getChildFragmentManager().beginTransaction()
                .add(R.id.conversation_list_layout, chatFragment).commit();

        // The drag origin starts at 0,0 so that the first drag is measured from the container's
        // top-left corner.
        dragStartX = 0;
        dragStartY = 0;
        snapOffset1 = 50;
        snapOffset2 = 100;
        snapOffset3 = 150;
        snapOffset4 = 100;


        optionsLayout = (LinearLayout) rootView.findViewById(R.id.layout_options);
        conversationFrame = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        timerTextView = (TextView) rootView.findViewById(R.id.timer_text_view);
        chooseCameraButton = (ImageView) rootView.findViewById(R.id.choose_camera_button);

        speakerOptions = (RelativeLayout) rootView.findViewById(R.id.speaker_options);
        speakerOpt = (ImageView) rootView.findViewById(R.id.speaker_opt);

        endCallButton = (LinearLayout) rootView.findViewById(R.id.end_call_button);
        ImageView sendMessageButton = (ImageView) rootView.findViewById(R.id.send_message_button);

        speakerButton = (ImageView) rootView.findViewById(R.id.speaker_button);
        microphoneButton = (ImageView) rootView.findViewById(R.id.microphone_button);
        localVideoPreview = (MyProxyVideoProducerPreview) rootView
                .findViewById(R.id.view_call_incall_video_FrameLayout_local_video);

        remoteVideoRenderer = (NativeGL20RendererYUV) rootView
                .findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        remoteFrameLayout = (FrameLayout) rootView.findViewById(R.id.remote_frame_layout);

        bluetoothLayout = (RelativeLayout) rootView.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) rootView.findViewById(R.id.headset_layout);
        headsetOpt = (ImageView) rootView.findViewById(R.id.headset_opt);
        bluetoothOpt = (ImageView) rootView.findViewById(R.id.bluetooth_tm);

        speakerLayout = (RelativeLayout) rootView.findViewById(R.id.speaker_layout);

        bcCountTextView = (TextView) rootView.findViewById(R.id.bc_count);
        rxTextView = (TextView) rootView.findViewById(R.id.rx_text_view);
        txTextView = (TextView) rootView.findViewById(R.id.tx_text_view);
        avTextView = (TextView) rootView.findViewById(R.id.av_text_view);

        chooseCameraButton.setOnClickListener(chooseCameraListener);
        endCallButton.setOnClickListener(endCallListener);

        sendMessageButton.setOnClickListener(sendMessageListener);
        speakerButton.setOnClickListener(speakerOptionsListener);
        microphoneButton.setOnClickListener(microphoneListener);
        // A microphone that is already muted keeps its muted state, and the button shows the off
        // icon.
        if (call != null) {
            if (call.isMicMuted()) {
                call.setMicMuted(true);
                microphoneButton.setImageResource(R.drawable.mic_icon_video_call_off);
            }
        }
        bluetoothLayout.setOnClickListener(bluetoothListener);
        headsetLayout.setOnClickListener(headsetListener);
        speakerLayout.setOnClickListener(speakerListener);

        localVideoLayout.setOnTouchListener(dragTouchListener);
        // The shared argument decides whether the camera starts now and which icon the camera
        // button shows.
        if (getSharedArgs().getBoolean(AppConstants.IS_VIDEO_CALL_KEY, false)) {
            startOrStopVideo(true);
            chooseCameraButton.setImageResource(R.drawable.video_icon_video_call);

        } else {
            chooseCameraButton.setImageResource(R.drawable.video_icon_video_call_off);
        }

        // Tapping the remote video toggles the controls. Returning false leaves the touch
        // unconsumed for other handlers.
        remoteVideoRenderer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View p_view, MotionEvent p_event) {
                Logger.debug("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
                toggleControlsVisibility(isFullScreenVideo);
                return false;
            }
        });
        rootView.setKeepScreenOn(true);
        isActive = true;

        if (call != null) {
            if (call.isMicActive()) {
                call.setMicMuted(true);
                microphoneButton.setImageResource(R.drawable.mic_icon_video_call_off);
            } else {
                call.setMicMuted(false);
                microphoneButton.setImageResource(R.drawable.mic_icon_video_call);
            }
        }
        // Looks up the contact for the call's number and makes that chat current, so the embedded
        // fragment opens on the caller's conversation.
        ZangiContact zangiContact = getContactService().getContactByNumber(call.getPhoneNumber());
        openChat(call.getPhoneNumber(), zangiContact);

        // Every touch on the conversation frame goes to swipe detection and is consumed.
        conversationFrame.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleChatSwipe(motionEvent);
                return true;
            }
        });
        toggleCameraImage.setOnClickListener(toggleCameraListener);
        turnOnCameraInSwipe.setOnClickListener(switchCameraListener);
        maximizeView.setOnClickListener(maximizeListener);
        // Shows the stored BC_COUNT value, or 6 when none is stored; updateBCStatistic writes it
        // and hides this label.
        bcCountTextView.setText(String.format("bc: %d", getNavigator().getInt("BC_COUNT", 6)));

        // Forcing the update attaches the remote renderer now, provided neither side has the call
        // on hold.
        updateCameraDisplay(true);
        // One-shot listener: the first preview frame triggers a layout for the current mode, then
        // the listener removes itself so later frames do not repeat it.
        localVideoPreview.prevAvail = new PreviewAvailableListener() {

            @Override
            public void onPreviewAvailable() {
                if (localVideoPreview != null) {
                    if (isFullScreenVideo) {
                        layoutRemoteVideo(getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt(
                                "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
                    } else {
                        updateVideoLayout();
                    }
                    localVideoPreview.prevAvail = null;
                }
            }
        };
        // The wrapper's video flag is switched on here and when the chat closes, and switched off
        // while the chat is open.
        ZangiWrapper.videoOn(true);
        return rootView;
    }

    /**
     * Releases the call and unpauses the consumers if the speakerphone is on; onDetach repeats the
     * same steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.releaseCall();
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                call.setConsumersPaused(false);
            }
        }
        hideKeyboard(rootView);
        Logger.debug(TAG, "!!!!!onDestroy");
    }

    @Override
    public void onDetach() {
        // Reverses onAttach and onCreateView: clears the static flags, stops the clock and
        // keyboard timers, releases the call, relocks portrait, leaves the notifier lists and
        // unregisters the chat receiver.
        hideKeyboard(rootView);
        Logger.debug(TAG, "!!!!!onDetach");
        CallingFragmentActivity.chatScreenButtonsState = false;
        if (callTimer != null) {
            callTimer.cancel();
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        isActive = false;
        if (call != null) {
            call.releaseCall();
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                call.setConsumersPaused(false);
            }
        }
        // Put back to portrait because onResume and setChatVisible(false) unlock rotation while
        // the call is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getAppInstance().getAudioRouter().getMediaEventNotifier().removeListener(this);
        getAppInstance().getAudioRouter().getMediaStateNotifier().removeListener(this);
        getAppInstance().getAudioRouter().getMediaListeners().removeListener(this);
        getActivity().unregisterReceiver(showChatReceiver);
        hideKeyboard(rootView);
        setSelectionMode(false);
        isFullScreenVideo = false;
        ZangiWrapper.videoOn(true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the auto-hide timer is stopped when paused; the call clock keeps running and posts
        // to the activity while it exists.
        if (videoCallTimer != null) {
            videoCallTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "!!!!!onResume");
        // Lifts a portrait lock so the screen can rotate during video. It keeps any other
        // requested orientation.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        Display display = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        // Uses the same mapping as onConfigurationChanged (270° to 90, 0° to 0, 90° to 270);
        // ROTATION_180 is not handled here.
        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {

            if (rotation == Surface.ROTATION_270) {
                call.configureVideoProducer(true, 90);
            }

            if (rotation == Surface.ROTATION_0) {
                call.configureVideoProducer(true, 0);
            }

            if (rotation == Surface.ROTATION_90) {
                call.configureVideoProducer(true, 270);
            }
        }

        // Records that the calling activity is in video-call mode, refreshes the route button from
        // the current audio route and flushes the image cache.
        getSharedArgs().putInt(AppConstants.CALL_SCREEN_MODE_KEY, CallingFragmentActivity.STATE_VIDEOCALL);
        updateAudioControls();
        if (ImageWorker.getImageCache() != null) {
            ImageWorker.getImageCache().flush();
        }
    }

    @Override
    public void onViewCreated(View p_view, Bundle p_savedInstanceState) {
        super.onViewCreated(p_view, p_savedInstanceState);
        Logger.debug(TAG, "!!!!!onViewCreated");
        Logger.debug("VIDEO CALL SCREEN", "!!!!!onViewCreated");

        // If the call already has video on, restarts the preview and makes sure video is being
        // sent, with the video-on icon in both cases.
        if (call != null && call.isVideoOn()) {
            startOrStopVideo(true);
            if (call.isVideoSending()) {
                chooseCameraButton.setImageResource(R.drawable.video_icon_video_call);
            } else {
                setVideoSending(true);
                chooseCameraButton.setImageResource(R.drawable.video_icon_video_call);

            }
        }
        EventLogger.log("Start video call", LogLevel.Info);
        if (call.isVideoOn()) {
        }

    }

    private OnTouchListener dragTouchListener;

    {
        // The instance initializer creates the drag handler before onCreateView attaches it to the
        // local preview container.
        dragTouchListener = new OnTouchListener() {

            float deltaX;
            float deltaY;

            @Override
            public boolean onTouch(View p_view, MotionEvent p_event) {
                float viewOldY = p_event.getY();
                float viewOldX = p_event.getX();
                // With no remote audio playing, or with the chat open, the preview does not drag:
                // a finger lift toggles the controls and every event goes to swipe detection.
                if (!call.isAudioPlaying() || isFullScreenVideo) {
                    if (p_event.getAction() == MotionEvent.ACTION_UP) {
                        Logger.debug("VIDEO_CALL_SCREEN", "p_event.getAction()");
                        toggleControlsVisibility(isFullScreenVideo);
                    }
                    handleChatSwipe(p_event);
                    return true;
                }
                // On ACTION_DOWN, the start point is recorded. On a move, the new top-left is the
                // drag origin plus the finger offset. For example, after a down, origin (20,40)
                // plus (+30,-10) gives (50,30).
                switch (p_event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = p_event.getX();
                        lastTouchY = (int) p_event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = p_event.getX() - touchDownX;
                        deltaY = p_event.getY() - lastTouchY;
                        draggedX = dragStartX + deltaX;
                        draggedY = dragStartY + deltaY;
                        // A move is accepted only if the view stays strictly inside slidingLayout
                        // on all four sides; otherwise the preview keeps its last position and the
                        // origin is not updated.
                        if (draggedX > 0 && draggedY > 0
                                && draggedX + p_view.getWidth() < slidingLayout.getWidth()
                                && draggedY + p_view.getHeight() < slidingLayout.getHeight()
                                ) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    p_view.getMeasuredWidth(), p_view.getMeasuredHeight());
                            layoutParams.setMargins((int) draggedX, (int) draggedY, 0, 0);
                            p_view.setLayoutParams(layoutParams);
                            dragStartX = draggedX;
                            dragStartY = draggedY;
                        }
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Opens or closes the chat panel from vertical swipe distance. ACTION_DOWN stores the start y;
     * ACTION_UP compares the end y against it; moves are ignored.
     */
    private void handleChatSwipe(MotionEvent p_event) {
        int viewNewY = (int) p_event.getY();
        switch (p_event.getAction()) {
            case MotionEvent.ACTION_UP:
                // An upward swipe of more than 300 px opens a closed panel, provided it began
                // above the bottom 100 px. For example, a swipe from 1500 to 1100 on a 1920 screen
                // is 400 px and starts below 1820, so the panel opens. The break stops the close
                // test from running on the same lift.
                if (!isChatOpen && lastTouchY - viewNewY > 300
                        && lastTouchY < getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0) - 100) {
                    animateChatPanel(true);
                    break;
                }
                // A downward swipe of more than 100 px closes an open panel.
                if (isChatOpen && viewNewY - lastTouchY > 100) {
                    animateChatPanel(false);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = viewNewY;
                Logger.debug(TAG, "!!!!!m_lastTouchY =" + lastTouchY);
                break;
            case MotionEvent.ACTION_MOVE:

                break;
        }
    }

    /**
     * Flips the mic state by isMicActive. An active mic gets setAudioEnabled(false) and the on
     * icon; otherwise audio is enabled, setMicMuted(true) is called and the off icon is shown.
     */
    private void toggleMicrophone(ImageView p_imageView) {
        if (call.isMicActive()) {
            call.setAudioEnabled(false);
            p_imageView.setImageResource(R.drawable.mic_icon_video_call);
        } else {
            call.setAudioEnabled(true);
            call.setMicMuted(true);
            p_imageView.setImageResource(R.drawable.mic_icon_video_call_off);
        }
    }

    /**
     * Normalizes the number with the adapter from initAdapter and shows an invalid-number alert
     * when the result is null. Otherwise it makes the matching chat current.
     */
    private void openChat(String number, ZangiContact contact) {
        String normalizedNumber = PhoneNumberUtils.normalizeNumber(number, initAdapter());
        Logger.debug(TAG, "!!!!!Start conversation with " + normalizedNumber);
        if (normalizedNumber == null) {
            showAlertMessage(R.string.invalid_number);
        } else {
            if (contact == null) {
                contact = getContactService().getContactByNumber(normalizedNumber);
            }
            // chatJid is kept so that closing the chat panel can switch the fragment back to the
            // caller's conversation.
            chatJid = normalizedNumber + "@msg.chat.example";
            ChatSession chat = getContactService().findChat(chatJid);
            // Reuses a stored chat for this JID. Otherwise it builds a non-group session tied to
            // the contact, or to the bare number when no contact is found.
            if (chat == null) {
                chat = new ChatSession();
                chat.setGroup(false);
                if (contact != null) {
                    chat.setContact(contact, normalizedNumber);
                    chat.setContact(contact);
                } else {
                    chat.setNumber(normalizedNumber);
                }
            }
            getMessageService().setCurrentChat(chat);
        }
    }

    @Override
    public void processVideoCall(String videoState) {
        if (videoState != null) {
            poorConnectionLayout.setVisibility(View.GONE);
            if (videoState.equals("true")) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            if (videoState.equals("false") && isFullScreenVideo) {
                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
            }
            if (isFullScreenVideo) {
                layoutRemoteVideo(
                        getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2,
                        getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
            } else {
                updateVideoLayout();
            }
        }
    }

    @Override
    public void processVideoCallConnection(String videoState) {
        if (videoState != null) {
            if (videoState.equals("true")) {
                poorConnectionLayout.setVisibility(View.VISIBLE);
            }
            if (videoState.equals("false")) {
                poorConnectionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the timer thread and posts to the UI thread. It hides the chat-mode overlay (timer
     * label, camera-on-swipe and maximize icons) and cancels its own timer. It does nothing once
     * the fragment is detached.
     */
    private TimerTask createHideCameraTask() {
        return new TimerTask() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideOptions();
                            timerTextView.setVisibility(View.GONE);
                            turnOnCameraInSwipe.setVisibility(View.GONE);
                            maximizeView.setVisibility(View.GONE);
                            if (videoCallTimer != null) {
                                videoCallTimer.cancel();
                                videoCallTimer = null;
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Auto-hide for full-screen mode. It hides the options bar, timer label and switch-camera
     * icon, closes the route popup and cancels its own timer.
     */
    private TimerTask createHideControlsTask() {
        return new TimerTask() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideOptions();
                            timerTextView.setVisibility(View.GONE);
                            toggleCameraImage.setVisibility(View.GONE);
                            optionsLayout.setVisibility(View.GONE);
                            speakerOptions.setVisibility(View.INVISIBLE);
                            // Moves the options bar from 0 to +100 px on the y axis over 200 ms,
                            // that is, downward.
                            TranslateAnimation slideUp = new TranslateAnimation(0, 0, 0, 100);
                            slideUp.setDuration(200);
                            optionsLayout.startAnimation(slideUp);
                            if (videoCallTimer != null) {
                                videoCallTimer.cancel();
                                videoCallTimer = null;
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Restores the chat panel to chatMaxHeight once the keyboard has gone; setChatHeight still
     * ignores it while the chat is closed.
     */
    private TimerTask createRestoreChatHeightTask() {
        return new TimerTask() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setChatHeight(chatMaxHeight + 0);
                            if (keyboardTimer != null) {
                                keyboardTimer.cancel();
                                keyboardTimer = null;
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Checks isVideoSwitched again when it fires and sets the label only if an activity is still
     * attached.
     */
    private TimerTask createAnsweringTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // A call switched to video in the meantime keeps whatever the clock has written.
                if (!call.isVideoSwitched() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTextView.setText(R.string.answering);
                        }
                    });
                }
            }
        };
    }

    /**
     * Starts the duration clock only for a connected call with no clock running. If the call is
     * not yet connected, nothing is scheduled, and a later AUDIO event calls this again.
     */
    private void startCallTimer() {
        final Activity activity = getActivity();
        // The activity is captured once, before the task is built, and every tick posts to that
        // same activity.
        if (call != null && callTimerTask == null && call.isCallConnected()) {
            callTimer = new NamedTimer("Timer In Call");
            callTimerTask = new TimerTask() {
                public void run() {
                    if (call != null) {
                        String callTimerValue = "";
                        // A call held locally shows the on-hold text and disables the audio
                        // controls if audio is on the speaker route. A remotely held call shows
                        // the other-call text. Otherwise the elapsed time is formatted.
                        if (call.isHeld()) {

                            callTimerValue = getString(R.string.call_on_hold);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getAppInstance().getAudioRouter().isSpeakerRoute() && !audioControlsDisabled) {
                                        disableAudioWhileCall();
                                    }
                                }
                            });
                        } else if (call.isRemoteHeld()) {
                            callTimerValue = getString(R.string.is_on_anoter_call_hold);
                        } else if (timerTextView != null) {
                            // Measured on the SystemClock.elapsedRealtime clock, which
                            // getStartTime is compared against.
                            callDurationMillis = SystemClock.elapsedRealtime()
                                    - call.getStartTime();
                            // Hours, the minutes left after whole hours, and the seconds left
                            // after whole minutes. For example, 3,725,000 ms gives 1 h, 62 - 60 =
                            // 2 min and 3725 - 3720 = 5 s, shown as "01:02:05".
                            callTimerValue = String
                                    .format("%02d:%02d:%02d", TimeUnit.MILLISECONDS
                                                    .toHours(callDurationMillis), TimeUnit.MILLISECONDS
                                                    .toMinutes(callDurationMillis)
                                                    - TimeUnit.HOURS
                                                    .toMinutes(TimeUnit.MILLISECONDS
                                                            .toHours(callDurationMillis)),

                                            TimeUnit.MILLISECONDS
                                                    .toSeconds(callDurationMillis)
                                                    - TimeUnit.MINUTES
                                                    .toSeconds(TimeUnit.MILLISECONDS
                                                            .toMinutes(callDurationMillis))

                                    );
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioControlsDisabled) {
                                        enableAudioWhileCall();
                                    }
                                }
                            });
                        }
                        if (activity != null) {
                            final String textValue = callTimerValue;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (textValue != null) {
                                        timerTextView.setText(textValue);
                                    }
                                }
                            });
                        }
                    }

                }
            };

            // The first tick runs immediately and later ticks follow every 1000 ms.
            callTimer.schedule(callTimerTask, 0, 1000);
        }
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs p_event) {
        // Handles call progress. VIDEO_ON goes to handleVideoState. REMOTE_RESUME stops
        // loadContacts() while the app is in the background. AUDIO starts the clock. TERMINATED,
        // NO_AUDIO and CLOSE_ANSWERING_INCOMING stop both timers and show an end or failure label.
        switch (p_event.getEventType()) {
            case VIDEO_ON:
                String videoOn = p_event.getPhrase();
                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON" + " videoOn = " + videoOn);
                handleVideoState(videoOn);
                break;
            case REMOTE_RESUME:
                if (ZangiApplication.isAppInBackground()) {
                    loadContacts().stop();
                }
                break;
            case AUDIO:
                // Only the first AUDIO event acts, because the answering task is nulled here;
                // later AUDIO events do not reach startCallTimer.
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startCallTimer();
                }
                break;
            case TERMINATED:
                Logger.error(TAG, "ScreenVideoCall TERMINATED called");
                Activity activity = getActivity();
                if (activity != null) {
                    // After the call ends, the volume keys control the ring stream.
                    activity.setVolumeControlStream(AudioManager.STREAM_RING);
                }
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (timerTextView != null) {
                    timerTextView.setText(R.string.call_end);
                }
                // If video sending was off, it is turned back on as the call ends; NO_AUDIO does
                // the same.
                if (!call.isVideoSending()) {
                    setVideoSending(true);
                }
                break;
            case NO_AUDIO:
                Logger.debug(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (endCallButton != null) {
                    endCallButton.setEnabled(false);
                }
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (!call.isVideoSending()) {
                    setVideoSending(true);
                }
                timerTextView.setText(R.string.call_failed);
                break;
            // Stops both timers like the other end states, but leaves the end-call button enabled.
            case CLOSE_ANSWERING_INCOMING:
                Logger.debug(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (callTimerTask != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                timerTextView.setText(R.string.call_failed);
                break;
            default:
                break;
        }
    }

    /**
     * Lays out the chat-open mode: the local preview becomes a half-width square, and the remote
     * frame, half the stored width by half the stored height, sits at leftMargin inside
     * remoteAbsLayout.
     */
    public void layoutRemoteVideo(int leftMargin, int topMargin) {

        // Vertical offset that centres the half-height remote frame on a half-width square. For
        // example, with 1920 by 1080 stored, the offset is -(960 - 540)/2 = -210.
        int top = -(getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0) / 2 - getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2) / 2;

        toggleCameraImage.setVisibility(View.GONE);
        if (!call.isVideoOn()) {
            turnOnCameraInSwipe.setBackgroundResource(R.drawable.turn_on_camera);
        } else {
            turnOnCameraInSwipe.setBackgroundResource(R.drawable.switch_video_camera);
        }
        // The video height is read as the preview width and the video width as the preview height,
        // so portrait frames keep the same orientation as in updatePreviewLayoutCropped.
        int previewWidth = call.getVideoHeight();
        int previewHeight = call.getVideoWidth();
        double verticalRatio = 1.0 * leftMargin / previewWidth;
        double horizontalRatio = 1.0 * topMargin / previewHeight;
        int ivHeight;
        int ivWidth;


        Logger.debug(TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);
        if (verticalRatio > horizontalRatio) {
            Logger.debug(TAG, "scalex > scaley " + verticalRatio + " " + horizontalRatio);
            ivWidth = leftMargin;
            ivHeight = (int) (verticalRatio * previewHeight);
            int cropTop = ((ivHeight - topMargin) / -2);
        } else {
            Logger.debug(TAG, "scalex < scaley or scalex == scaley  " + verticalRatio + " " + horizontalRatio);
            ivHeight = topMargin;
            ivWidth = (int) (horizontalRatio * previewWidth);
            int cropLeft = ((ivWidth - leftMargin) / -2);
        }


        // The local preview square side is half the stored screen width, for example 540 for 1080.
        int remoteSize = getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2;

        if (ivWidth > ivHeight) {
            updatePreviewLayoutCropped(remoteSize, remoteSize, previewWidth, previewHeight);
        } else {
            updatePreviewLayoutCropped(remoteSize, remoteSize, previewWidth, previewHeight);
        }
        setLocalPreviewParams();
        turnOnCameraInSwipe.bringToFront();

        // The remote container is half the stored width by half the stored height, shifted right
        // by leftMargin, for example 540 by 960 starting at x = 540.
        FrameLayout.LayoutParams bacLayoutParams = new FrameLayout.LayoutParams(getNavigator().getInt(
                "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0) / 2);

        bacLayoutParams.setMargins(leftMargin, 0, 0, 0);
        remoteAbsLayout.setLayoutParams(bacLayoutParams);

        // Placed at x 0 and y top inside the absolute layout, so the frame's negative top shifts
        // it upward within that container.
        AbsoluteLayout.LayoutParams localViewParams = new AbsoluteLayout.LayoutParams(getNavigator().getInt(
                "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0) / 2,
                0, top);

        remoteFrameLayout.setLayoutParams(localViewParams);
        remoteVideoRenderer.setZOrderOnTop(true);
    }

    /**
     * Sizes the local preview and its container to the desired size and scales the preview about
     * its centre when the source is smaller. Both axes use the cross ratios: desired height over
     * source height for x, and desired width over source width for y.
     */
    private void updatePreviewLayout(int desiredWidth, int desiredHeight, float width, float height) {
        float scaleY = 1;
        float scaleX = 1;
        // A source larger on both axes keeps the identity scale. For example, 1080 by 1920 desired
        // against a 720 by 1280 source is smaller on both, so x = 1920/1280 = 1.5 and y = 1080/720
        // = 1.5.
        if (width > desiredWidth && height > desiredHeight) {

        } else if (height < desiredHeight && width < desiredWidth) {
            scaleX = desiredHeight / height;
            scaleY = desiredWidth / width;
        } else if (height < desiredHeight) {
            scaleX = desiredHeight / height;
        } else if (width < desiredWidth) {
            scaleY = desiredWidth / width;
        }

        // The pivot is the centre of the desired box, so scaling grows the image equally on all
        // sides.
        int px = desiredWidth / 2;
        int py = desiredHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(desiredWidth, desiredHeight);

        localVideoPreview.setLayoutParams(params);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(desiredWidth, desiredHeight));
        localVideoPreview.setTransform(matrix);
        localVideoPreview.invalidate();
        toggleCameraImage.bringToFront();
    }

    /**
     * Fits the preview to a square by making it taller than desired in the source's long-to-short
     * ratio, then centring it with a negative top margin so the visible square shows the middle of
     * the frame.
     */
    private void updatePreviewLayoutCropped(int desiredWidth, int desiredHeight, float width, float height) {

        float scaleY = 1;
        float scaleX = 1;
        int biggerHeight;
        // For example, a 540 square with a 480 by 640 source gives 540 × 640/480 = 720 as the
        // taller height.
        if (height > width) {
            biggerHeight = (int) (desiredHeight * (height / width));
        } else {
            biggerHeight = (int) (desiredHeight * (width / height));
        }

        // With the same numbers, 480 < 540 and 640 < 720, so x = 720/640 = 1.125 and y = 540/480 =
        // 1.125, pivoting on (270, 360).
        if (width > desiredWidth && height > biggerHeight) {

        } else if (height < biggerHeight && width < desiredWidth) {
            scaleX = biggerHeight / height;
            scaleY = desiredWidth / width;
        } else if (height < biggerHeight) {
            scaleX = biggerHeight / height;
        } else if (width < desiredWidth) {
            scaleY = desiredWidth / width;
        }

        int px = desiredWidth / 2;
        int py = biggerHeight / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(desiredWidth, biggerHeight);
        // Shifts the preview up by half the extra height, for example -(720 - 540)/2 = -90, so 90
        // px are cut off at the top and at the bottom.
        params.setMargins(0, -(biggerHeight - desiredHeight) / 2, 0, 0);
        localVideoPreview.setLayoutParams(params);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(desiredWidth, biggerHeight));
        localVideoPreview.setTransform(matrix);
        localVideoPreview.invalidate();
        toggleCameraImage.bringToFront();
    }

    private void setVideoSending(boolean p_isVideoSending) {
        call.setVideoSending(p_isVideoSending);
    }

    /**
     * Switches the camera preview on or off for the call and shows or hides the local container to
     * match.
     */
    private void startOrStopVideo(boolean p_startVideo) {
        Logger.info(TAG, "startStopVideo =" + p_startVideo);
        Logger.info(TAG, "isRemoteHeld =" + call.isRemoteHeld());
        // Video is turned on only when the remote side has not put the call on hold, but the
        // preview below still follows the request.
        call.setVideoOn(p_startVideo && !call.isRemoteHeld());
        if (localVideoPreview != null) {
            if (p_startVideo) {
                call.attachPreview(localVideoPreview, getActivity());

                localVideoPreview.bringToFront();
                toggleCameraImage.bringToFront();
                verticalDividerLine.bringToFront();
                // When the container holds exactly two children, it is rebuilt so that the preview
                // comes first, then the toggle image and the divider line.
                if (localVideoLayout.getChildCount() == 2) {
                    localVideoLayout.removeAllViews();
                    localVideoLayout.addView(localVideoPreview);
                    localVideoLayout.addView(toggleCameraImage);
                    localVideoLayout.addView(verticalDividerLine);

                }

                updateVideoLayout();
            } else {
                setSelectionMode(false);
                // Stopping clears the video-call flag in the main activity's arguments and removes
                // the preview from its container.
                Bundle b = MainZangiActivity.getArguments();
                b.putBoolean(AppConstants.IS_VIDEO_CALL_KEY, false);
                localVideoLayout.removeView(localVideoPreview);
            }
            localVideoLayout.setVisibility(!p_startVideo ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Changes the chat panel height only while the chat is open and the height differs; the panel
     * stays pinned to the bottom.
     */
    private void setChatHeight(int height) {
        if (dragView.getHeight() == height || !isFullScreenVideo) return;
        RelativeLayout.LayoutParams layoutParam =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dragView.setLayoutParams(layoutParam);
    }

    /**
     * Reattaches the remote renderer only when forced and when neither side has the call on hold.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateCameraDisplay(boolean force) {
        if (remoteVideoRenderer != null && force) {
            WindowManager windowManager = (WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                windowManager.getDefaultDisplay().getSize(size);
            }
            if (call != null && !call.isRemoteHeld() && !call.isHeld()) {
                call.attachRenderer(ZangiMainApplication.getContext(), remoteVideoRenderer);
            }
        }
    }

    /**
     * Applies the open or closed chat layout once per state change; the early return makes the
     * second call from animateChatPanel's close path do nothing.
     */
    private void setChatVisible(boolean visible) {
        if (isChatOpen == visible) {
            return;
        }

        if (visible) {
            chatFragment.messageInput.setFocusable(true);
            chatFragment.messageInput.setFocusableInTouchMode(true);
            chatFragment.messageInput.requestFocus();

            // The conversation frame becomes full width and half a width tall, which leaves room
            // for the half-width remote square; portrait is locked while the chat is open.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getNavigator().getInt(
                    "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0), getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
            conversationFrame.setLayoutParams(layoutParams);
            layoutRemoteVideo(getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoCallUnderline.setVisibility(View.GONE);
            isChatOpen = true;
            isFullScreenVideo = true;
            ZangiWrapper.videoOn(false);

            if (!call.isAudioPlaying()) {
                remoteVideoRenderer.setBackgroundColor(Color.BLACK);
            }
            // Without local video, a black half-width square is shown in the local slot so the
            // layout stays balanced.
            if (!call.isVideoOn()) {
                localVideoLayout.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getNavigator().getInt(
                        "SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2, getNavigator().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 2);
                localVideoLayout.setLayoutParams(lp);
                localVideoLayout.setBackgroundColor(Color.BLACK);
            }
            Logger.debug("VIDEO_CALL_SCREEN", "START ANIMATION");
            toggleControlsVisibility(isFullScreenVideo);
            getContactService().markChatRead(getMessageService().getCurrentChatJid());
            getAppInstance().hideNotification(getMessageService().getCurrentChatJid());
            if (getActivity() != null) {
                getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
            }

        } else {
            // Closing drops input focus, cancels any pending keyboard restore, hides the keyboard,
            // unlocks a portrait lock and restores full-screen remote and conversation layouts.
            chatFragment.messageInput.setFocusable(false);
            if (!call.isAudioPlaying()) {
                remoteVideoRenderer.setBackgroundResource(0);
            }
            if (!call.isVideoOn()) {
                localVideoLayout.setVisibility(View.GONE);
            }
            if (keyboardTimer != null) {
                keyboardTimer.cancel();
                keyboardTimer = null;
            }
            hideKeyboard(rootView);
            isFullScreenVideo = false;
            ZangiWrapper.videoOn(true);
            Logger.debug("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
            toggleControlsVisibility(isFullScreenVideo);

            videoCallUnderline.setVisibility(View.VISIBLE);
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            toggleCameraImage.setBackgroundResource(R.drawable.switch_video_camera);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            conversationFrame.setLayoutParams(relativeLayoutParams);

            updateVideoLayout();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            remoteAbsLayout.setLayoutParams(layoutParams);

            AbsoluteLayout.LayoutParams localViewParams = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);

            remoteFrameLayout.setLayoutParams(localViewParams);

            // If the user switched the embedded chat to another conversation, it is reopened on
            // the caller's conversation, taken from chatJid.
            if (!chatJid.equals(getMessageService().getCurrentChatJid())) {
                getMessageService().setCurrentChat((ChatSession) null);
                chatFragment.openChat(PhoneNumberUtils.extractUsername(chatJid),
                        (ZangiContact) null);
            }
        }
        isChatOpen = visible;
    }

    /**
     * Slides the chat panel open or closed over 300 ms. Nothing happens in landscape or on a
     * square display (height not greater than width).
     */
    private void animateChatPanel(final boolean open) {

        Display display = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        if (display.getHeight() <= display.getWidth()) {
            return;
        }

        // Opening sizes the panel to chatMaxHeight first, so the slide has content to show;
        // closing removes the chat layout at once, before the panel slides away.
        final int chatFragmentMaxSize = open ? chatMaxHeight : 0;
        if (!open) {
            setChatVisible(open);
        } else {
            EventLogger.log("Swipe chat open in video call", LogLevel.Info);
            Logger.debug(TAG, "!!!!!animate chatFragmentMaxSize=" + chatFragmentMaxSize);
            RelativeLayout.LayoutParams layoutParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, chatFragmentMaxSize);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dragView.setLayoutParams(layoutParam);
        }

        // Opening slides up from chatMaxHeight below to the final place, for example from 1308 to
        // 0; closing slides from 0 down to 1308.
        int startOffset = open ? chatMaxHeight : 0;
        int endOffset = open ? 0 : chatMaxHeight;

        Animation chatAnimation =
                new TranslateAnimation(0, 0, startOffset, endOffset);
        chatAnimation.setDuration(300);
        dragView.startAnimation(chatAnimation);
        // At the end, the final height is applied (chatMaxHeight or 0) and, when opening,
        // setChatVisible(true) runs only now, so the layout switches after the slide.
        chatAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation p_animation) {
                if (!open) {
                    verticalDividerLine.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation p_animation) {

            }

            @Override
            public void onAnimationEnd(Animation p_animation) {
                RelativeLayout.LayoutParams layoutParam =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, chatFragmentMaxSize);
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                dragView.setLayoutParams(layoutParam);

                setChatVisible(open);
                if (open) {
                    verticalDividerLine.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Toggles the overlay controls; the parameter receives isFullScreenVideo, not isChatOpen.
     */
    private void toggleControlsVisibility(boolean isChatOpen) {
        // In full-screen mode, a visible options bar is hidden. A hidden one slides in from 200 px
        // below over 100 ms with a fresh 12 s auto-hide; the switch-camera icon shows only with
        // video on and more than one camera.
        if (!isChatOpen) {
            maximizeView.setVisibility(View.GONE);
            turnOnCameraInSwipe.setVisibility(View.GONE);
            if (optionsLayout.isShown()) {
                timerTextView.setVisibility(View.GONE);
                hideOptions();
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                if (call.isVideoOn()) {
                    toggleCameraImage.setVisibility(View.GONE);
                }
                optionsLayout.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.INVISIBLE);
            } else {
                if (call.isVideoOn()) {
                    if (Camera.getNumberOfCameras() > 1) {
                        toggleCameraImage.setVisibility(View.VISIBLE);
                    }
                }
                timerTextView.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.VISIBLE);

                TranslateAnimation slideUp = new TranslateAnimation(0, 0, 200, 0);
                slideUp.setDuration(100);
                optionsLayout.startAnimation(slideUp);
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                }
                videoCallTimer = new NamedTimer("Video call Timer");
                videoCallTimer.schedule(createHideControlsTask(), 12000);
            }
        } else {
            // In chat mode, the full options bar is always hidden, and the timer label, maximize
            // and camera-on-swipe icons flip together, with a 12 s hide timer when they appear.
            if (optionsLayout.isShown()) {
                hideOptions();
                timerTextView.setVisibility(View.GONE);
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                if (call.isVideoOn()) {
                    toggleCameraImage.setVisibility(View.GONE);
                }
                optionsLayout.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.INVISIBLE);
            }

            if (maximizeView.isShown()) {
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }

                timerTextView.setVisibility(View.GONE);
                maximizeView.setVisibility(View.GONE);
                turnOnCameraInSwipe.setVisibility(View.GONE);
            } else {
                timerTextView.setVisibility(View.VISIBLE);
                maximizeView.setVisibility(View.VISIBLE);
                turnOnCameraInSwipe.setVisibility(View.VISIBLE);
                videoCallTimer = new NamedTimer("Video call Timer");
                videoCallTimer.schedule(createHideCameraTask(), 12000);
            }
        }
    }

    private void hideOptions() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Syncs the route button with the router: the Bluetooth route is checked first, then the
     * headset, then the speaker; if none matches, nothing changes.
     */
    private void updateAudioControls() {
        if (getAppInstance().getAudioRouter().isBluetoothRoute()) {
            speakerButton.setImageResource(R.drawable.bluetooth_icon_video_call);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            call.setConsumersPaused(false);
        } else if (getAppInstance().getAudioRouter().isAudioGoesByHeadset()) {
            // A headset route with no headset connected falls back to the speaker, pausing the
            // consumers and rerouting audio.
            if (isHeadsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_icon_video_call);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                call.setConsumersPaused(false);
            } else {
                speakerButton.setImageResource(R.drawable.spiker_icon_video_call);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (call != null) {
                    call.setConsumersPaused(true);
                    getAppInstance().getAudioRouter().routeToSpeaker();
                }
            }
        } else if (getAppInstance().getAudioRouter().isSpeakerRoute()) {
            speakerButton.setImageResource(R.drawable.spiker_icon_video_call);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            call.setConsumersPaused(true);
        }
    }

    /**
     * Lays out the local preview for the current orientation. It returns early when detached or
     * when video is off.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateVideoLayout() {
        if (getActivity() == null || !call.isVideoOn()) {
            return;
        }
        int[] realSize = getRealDisplaySize();
        int[] displaySize = getDisplaySize();
        int displayRealWidth = realSize[0];
        int displayRealHeight = realSize[1];
        int displayWidth = displaySize[0];
        int displayHeight = displaySize[1];
        Logger.debug("VIDEO CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);

        boolean landscape = displayRealWidth >= displayRealHeight;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpiScreen = (int) (dm.density * 160f);

        int previewWidth = call.getVideoWidth();
        int previewHeight = call.getVideoHeight();
        Logger.debug("VIDEO CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);
        double aspectRatio = 0;
        // Either branch gives the long side over the short side, for example 640 and 480 give
        // 1.333.
        if (landscape) {
            if (previewHeight > previewWidth) {
                aspectRatio = 1.0 * previewHeight / previewWidth;
            } else {
                aspectRatio = 1.0 * previewWidth / previewHeight;
            }
        } else {
            if (previewHeight > previewWidth) {
                aspectRatio = 1.0 * previewHeight / previewWidth;
            } else {
                aspectRatio = 1.0 * previewWidth / previewHeight;
            }
        }

        // While isAudioPlaying is true, the local preview is a thumbnail with a 90 dp short side
        // and a long side of 90 × ratio, for example 120 dp.
        if (call.isAudioPlaying()) {
            int smallViewSize = 90;
            int multValue = (int) (aspectRatio * smallViewSize);
            int smallWidth;
            int smallHeight;
            // Portrait makes the thumbnail tall (90 wide by 120 high) and landscape makes it wide
            // (120 by 90).
            if (!landscape) {
                if (smallViewSize > multValue) {
                    smallHeight = smallViewSize;
                    smallWidth = multValue;
                } else {
                    smallHeight = multValue;
                    smallWidth = smallViewSize;
                }
            } else {
                if (smallViewSize < multValue) {
                    smallHeight = smallViewSize;
                    smallWidth = multValue;
                } else {
                    smallHeight = multValue;
                    smallWidth = smallViewSize;
                }
            }
            // Preview dimensions are passed as height then width, matching the swapped order that
            // updatePreviewLayoutCropped receives.
            updatePreviewLayout(BitmapUtils.dpToPx(smallWidth), BitmapUtils.dpToPx(smallHeight),
                    previewHeight, previewWidth);
            setLocalPreviewParams();

        } else {

            // In portrait the preview dimensions are swapped
            if (!landscape) {
                // Otherwise the preview fills the display. For example, 640 by 480 becomes 480 by
                // 640 in portrait, so on a 1080 by 1794 display x = 1794/640 ≈ 2.80 and y =
                // 1080/480 = 2.25.
                int swap = previewWidth;
                previewWidth = previewHeight;
                previewHeight = swap;
            }
            Logger.debug("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth + "previewHeight ==== " + previewHeight);
            updatePreviewLayout(displayWidth, displayHeight, previewWidth, previewHeight);
            setRemoteLayoutParams();
        }
    }


    /**
     * Dims the speaker, camera and mic buttons to alpha 125 and disables them while the call is
     * held; the flag lets the next non-held clock tick restore them. Each button needs a
     * background drawable.
     */
    private void disableAudioWhileCall() {
        speakerButton.setEnabled(false);
        chooseCameraButton.setEnabled(false);
        microphoneButton.setEnabled(false);

        speakerButton.getBackground().setAlpha(125);
        chooseCameraButton.getBackground().setAlpha(125);
        microphoneButton.getBackground().setAlpha(125);
        audioControlsDisabled = true;
        Logger.debug(TAG, "disableAudioWhileCall from video call");
    }

    /**
     * Does nothing until all three buttons are bound. It also restores full alpha on the three
     * route popup options.
     */
    private void enableAudioWhileCall() {
        if (speakerButton != null && chooseCameraButton != null && microphoneButton != null) {
            speakerButton.setEnabled(true);
            chooseCameraButton.setEnabled(true);
            microphoneButton.setEnabled(true);

            speakerButton.getBackground().setAlpha(250);
            chooseCameraButton.getBackground().setAlpha(250);
            microphoneButton.getBackground().setAlpha(250);
            headsetOpt.getBackground().setAlpha(250);
            bluetoothOpt.getBackground().setAlpha(250);
            speakerOpt.getBackground().setAlpha(250);
            Logger.debug(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
            audioControlsDisabled = false;
        }
    }

    /**
     * Only records the flag; the icon changes when updateAudioControls runs or when the popup is
     * opened.
     */
    @Override
    public void onHeadsetPlugged() {
        isHeadsetConnected = true;
    }

    /**
     * If audio was going to the headset, it switches to the speaker, pausing the consumers as for
     * a manual speaker choice.
     */
    @Override
    public void onHeadsetUnplugged() {
        isHeadsetConnected = false;
        if (getAppInstance().getAudioRouter().isAudioGoesByHeadset()) {
            speakerButton.setImageResource(R.drawable.spiker_icon_video_call);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (call != null) {
                call.setConsumersPaused(true);
                getAppInstance().getAudioRouter().routeToSpeaker();
            }
        }
    }

    /**
     * Shows the Bluetooth state only when the router already reports a Bluetooth route; otherwise
     * the popup just enables the option next time it opens.
     */
    @Override
    public void onBluetoothAvailable() {
        isBluetoothAvailable = true;
        if (getAppInstance().getAudioRouter().isBluetoothRoute()) {
            speakerButton.setImageResource(R.drawable.bluetooth_icon_video_call);
            speakerButton.getBackground().setAlpha(250);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            call.setConsumersPaused(false);
        }
    }

    /**
     * Losing Bluetooth while it is the active route falls back to the speaker.
     */
    @Override
    public void onBluetoothUnavailable() {
        isBluetoothAvailable = false;
        if (getAppInstance().getAudioRouter().isBluetoothRoute()) {
            speakerButton.setImageResource(R.drawable.spiker_icon_video_call);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (call != null) {
                call.setConsumersPaused(true);
                getAppInstance().getAudioRouter().routeToSpeaker();
            }
        }
    }

    /**
     * Returns the full panel size as [width, height] in pixels, including areas taken by system
     * bars.
     */
    private int[] getRealDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] size = new int[2];
        // Android versions below 4.2 will not directly report the real display size
        // so we use alternative methods to find the real width and height of the display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics rawDisplay = new DisplayMetrics();
            display.getRealMetrics(rawDisplay);
            size[0] = rawDisplay.widthPixels;
            size[1] = rawDisplay.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Try to use reflection to get the raw display size
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                size[0] = (Integer) mGetRawW.invoke(display);
                size[1] = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // If reflection has failed, just use the basic width and height values
                size[0] = display.getWidth();
                size[1] = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            size[0] = display.getWidth();
            size[1] = display.getHeight();
        }
        return size;
    }

    /**
     * Returns the area available to the app as [width, height], which excludes system decorations;
     * updateVideoLayout uses it for the full-screen preview.
     */
    private int[] getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] size = new int[2];
        Point displaySize = new Point();
        display.getSize(displaySize);
        size[0] = displaySize.x;
        size[1] = displaySize.y;
        return size;
    }

    /*************
     * CallMediaListener implementation
     **************************************************************************************/

    @Override
    public void onCallStarted() {

    }

    @Override
    public void onCallHoldChanged() {

    }

    @Override
    public void onCallResumed() {

    }

    /*************
     * CallMediaStateListener implementation
     **************************************************************************************/

    @Override
    public void onNetworkChanged() {

    }

    /*************
     * AudioRouteListener2 implementation
     *********************************************************************************************/

    @Override
    public void onAudioFocusChanged() {

    }

    /**
     * StatisticListener implementation
     ******************************************************************************/

    @Override
    public void updateStatistic(final int rx, final int tx, final double av) {
        // The rx, tx and av values are not displayed; each call only hides their labels on the UI
        // thread.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rxTextView.setVisibility(View.GONE);
                    txTextView.setVisibility(View.GONE);
                    avTextView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void updateBCStatistic(int bc) {
        // Hides the label now and stores the count under BC_COUNT, which onCreateView reads the
        // next time the view is built.
        Logger.debug("statisticsBCHandler", "ScreenVideoCall");
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bcCountTextView.setVisibility(View.GONE);
                }
            });
        }
        getNavigator().putInt("BC_COUNT", bc);
    }

    /**
     * Only "false" is handled, by scheduling the video-off work 400 ms later; any other value is
     * ignored.
     */
    public void handleVideoState(String videState) {
        if (videState.equals("false")) {
            videoOffTimer = new NamedTimer("Video off tomer");
            videoOffTimer.schedule(createVideoOffTask(), 400);
        }
    }

    /**
     * On the UI thread, pauses the call's audio and then either blacks out the remote view (chat
     * open) or redoes the full-screen layout. It cancels its own timer on the timer thread
     * afterwards.
     */
    private TimerTask createVideoOffTask() {
        return new TimerTask() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call != null) {
                                call.pauseAudio();
                            }
                            if (isFullScreenVideo) {
                                remoteVideoRenderer
                                        .setBackgroundColor(Color.BLACK);
                            } else {
                                updateVideoLayout();
                            }
                        }
                    });
                }
                if (videoOffTimer != null) {
                    videoOffTimer.cancel();
                    videoOffTimer = null;
                }
            }
        };
    }

    /**
     * Places the 32 dp switch-camera icon centred at the bottom of the preview, 10 px up, for the
     * thumbnail and chat-square layouts.
     */
    private void setLocalPreviewParams() {
        RelativeLayout.LayoutParams toggleLaoutParams = new RelativeLayout.LayoutParams
                (BitmapUtils.dpToPx(32), BitmapUtils.dpToPx(32));
        toggleLaoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        toggleLaoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toggleLaoutParams.setMargins(0, 0, 0, 10);
        toggleCameraImage.setLayoutParams(toggleLaoutParams);
    }

    /**
     * Places the 32 dp switch-camera icon 20 px from the top-left, used when the preview fills the
     * screen.
     */
    private void setRemoteLayoutParams() {
        RelativeLayout.LayoutParams toggleLaoutParams = new RelativeLayout.LayoutParams
                (BitmapUtils.dpToPx(32), BitmapUtils.dpToPx(32));
        toggleLaoutParams.setMargins(20, 20, 0, 0);
        toggleCameraImage.setLayoutParams(toggleLaoutParams);
    }

}
