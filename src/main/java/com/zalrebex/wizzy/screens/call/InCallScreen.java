/*
 * Runs the controls of a live call: it finds the active CallSession, shows the caller's name,
 * number and photo, and wires hang-up, DTMF keypad, mute, hold, speaker or audio-route chooser,
 * messaging and video buttons. Route and headset callbacks come through listeners registered in
 * onAttach and removed in onDetach. They update the speaker button through the audioRouteReady and
 * headsetPlugged flags, which onCreateView also reads. Call state arrives through onUiEvent, which
 * re-binds the session, stops timers or starts the call clock. Timer tasks handle the delayed
 * answering text, the per-second status text and the chooser's auto-hide, and they post their view
 * changes to the UI thread.
 */
package com.zalrebex.wizzy.screens.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.ViewUtils;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.BaseCallScreen;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.core.wrapper.StatisticListener;

import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements the route, media and statistics listener interfaces so that one object gets every
 * callback; all handlers below act on the same views and on the static avSession.
 */
public class InCallScreen extends BaseCallScreen implements AudioRouteListener2, CallMediaListener, CallMediaStateListener, CallMediaEventListener, StatisticListener{

    /**
     * Also passed to setPendingNumber in the constructor.
     */
    private final static String TAG  = InCallScreen.class.getCanonicalName();

    /**
     * The call this screen controls. Being static, it is shared by every instance, and initSession
     * overwrites it. It is null when no matching session is found, which the DTMF listener,
     * onResume and the clock task check before use.
     */
    public static CallSession avSession;

    private TextView statusText;
    private TextView bcText;
    /**
     * Elapsed call time in milliseconds, written only by the clock task on each tick.
     */
    private long callDurationMs;
    /**
     * Pop-up route chooser holding the earpiece or headset, bluetooth and speaker options;
     * clicking the layout itself selects the loudspeaker, and route callbacks refresh its icons
     * only while it is shown.
     */
    private RelativeLayout optionsLayout;
    private RelativeLayout speakerLayout;
    private ImageView bluetoothImage;
    /**
     * Runs the clock task; created only in startCallTimer, so it stays null until that method gets
     * past its guard.
     */
    private NamedTimer inCallTimer;
    View rootView;
    private ImageView callingScreenBg;
    private TextView displayName;
    private TextView displayNumber;
    private ImageView avatarImage;
    private ImageView headsetImage;
    private ImageView speakerImage;
    private ImageView hangButton;
    private ImageView videoPhoneMessage;
    private ImageView cameraButton;
    private ImageView muteButton;
    private ImageView holdButton;
    private ImageView speakerButton;
    private RelativeLayout muteLayout;
    private RelativeLayout holdLayout;
    private RelativeLayout cameraLayout;
    private RelativeLayout videoMessageLayout;
    private RelativeLayout videoSpeakerLayout;
    private LinearLayout openKeypadLayout;
    private LinearLayout endCallLayout;
    /**
     * Shown when a known contact has no extId to load a photo by.
     */
    private Drawable defaultAvatar;
    private AudioManager audioManager;

    // hides the audio route chooser after a delay
    private NamedTimer speakerHideTimer = null;

    /**
     * Set by onAudioRouteStart, cleared by onAudioRouteReset and seeded in onAttach. While true
     * the speaker button opens the route chooser; while false it just toggles the loudspeaker.
     */
    private boolean audioRouteReady;
    /**
     * Seeded in onAttach and kept current by the plug and unplug callbacks; chooses headset or
     * phone art for the earpiece route.
     */
    private boolean headsetPlugged;

    /**
     * Built once in the constructor, so it is never null when onDestroy cancels it.
     */
    private final NamedTimer blankPacketTimer;

    /**
     * Static hold flag written by toggleHold, visible beyond this instance.
     */
    public static boolean onHold;

    private final SimpleDateFormat timeFormat= new SimpleDateFormat("mm:ss");


    /**
     * Remembers whether disableCallButtons last ran, so the clock task switches the buttons only
     * on a change instead of every tick.
     */
    private boolean buttonsDisabled = false;

    /**
     * A non-null value means that task is scheduled; every cancel path also nulls it, which is
     * what lets startCallTimer refuse a second clock and lets the AUDIO event know a wait is
     * pending.
     */
    private TimerTask audioWaitTask = null, callTimerTask = null;
    /**
     * Replaced by a new timer each time initSession schedules an answering task.
     */
    private NamedTimer audioWaitTimer;

    private LinearLayout dtmfKeypad;


    /**
     * Sends one DTMF tone per key press. The tag is parsed as an int with -1 as fallback and
     * mapped to a tone string: 10 becomes "*", 11 becomes "#", and any other value is sent as its
     * decimal text, so a tag of 7 sends "7". Presses do nothing while no session is bound.
     */
    private View.OnClickListener dtmfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (avSession != null){
                String digit = null;
                int id = StringUtils.parseInt(v.getTag().toString(), -1);
                if (id == 10) {
                    digit = "*";
                } else if (id == 11) {
                    digit = "#";
                } else {
                    digit = Integer.toString(id);
                }
                avSession.sendDtmf(digit);
            }
        }
    };

    /**
     * Marks the fragment as the in-call screen type and builds the blank-packet timer; views and
     * the session are bound later, in onCreateView.
     */
    public InCallScreen() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(BaseCallFragment.ScreenType.IN_CALL);
        blankPacketTimer = new NamedTimer("Timer Blank Packet");
    }

    /**
     * Clears audioRouteReady, so the speaker button goes back to a plain toggle, and redraws it
     * from the current route: active art and selected background for the loudspeaker, idle art
     * otherwise.
     */
    @Override
    public void onAudioRouteReset() {
        audioRouteReady = false;

        if(getEngine().getAudioService().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_active);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        } else{
            speakerButton.setBackgroundResource(R.drawable.speaker);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }

        // With the chooser open, its bluetooth option is dimmed to alpha 125 of 255; reopening the
        // chooser restores 250.
        if(speakerLayout.isShown()) {
            bluetoothImage.getBackground().setAlpha(125);
        }
    }

    @Override
    public void onAudioRouteStart() {
        // From now on the speaker button opens the route chooser instead of toggling.
        audioRouteReady = true;
    }

    @Override
    public void onMediaReady() {
    }

    @Override
    public void onMediaStopped() {
    }

    /**
     * Records the unplug. Only when routing is ready and audio is on the earpiece does the speaker
     * button switch to phone art; with the loudspeaker or bluetooth routed it is left as is. An
     * open chooser shows phone art for its earpiece option.
     */
    @Override
    public void onHeadsetUnplugged() {
        headsetPlugged = false;

        if(audioRouteReady && getEngine().getAudioService().isEarpieceRoute()) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
        }

        if(speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.phone);
        }
    }

    /**
     * Mirror of onHeadsetUnplugged, using headset art in both places.
     */
    @Override
    public void onHeadsetPlugged() {
        headsetPlugged = true;

        if(audioRouteReady && getEngine().getAudioService().isEarpieceRoute()) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if(speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.headset);
        }
    }

    @Override
    public void onBluetoothSelected() {
        // Sets bluetooth art regardless of audioRouteReady.
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
    }

    /**
     * Registers with the audio service's three notifiers, the same three that onDetach removes.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        getEngine().getAudioService().getMediaEventNotifier().addListener(this);
        getEngine().getAudioService().getMediaStateNotifier().addListener(this);
        getEngine().getAudioService().getMediaListeners().addListener(this);
        // Seeds both flags from the notifiers' isActive so a route already started or a headset
        // already plugged shows at once instead of waiting for the next callback.
        audioRouteReady = getEngine().getAudioService().getMediaEventNotifier().isActive();
        headsetPlugged = getEngine().getAudioService().getMediaStateNotifier().isActive();
    }

    /**
     * Inflates the layout, binds views and handlers, paints hold, route and mute state from the
     * session and audio service, then calls initSession to bind the caller and start a timer;
     * initSession must come after displayName, displayNumber, avatarImage and callingScreenBg are
     * bound, because it writes to them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_in_call, container, false);
        Logger.d(TAG, "stopRingBackTone from in call screen");
        optionsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_options);
        callingScreenBg = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        speakerLayout = (RelativeLayout) rootView.findViewById(R.id.speaker_layout);
        // Keeps the display awake while this layout is shown.
        optionsLayout.setKeepScreenOn(true);
        hangButton = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        endCallLayout = (LinearLayout) rootView.findViewById(R.id.end_call_ayout);
        ImageView hangImage = (ImageView) rootView.findViewById(R.id.call_trying_imageButton_hang_image_view);
        ImageView hideKeypadImage = (ImageView) rootView.findViewById(R.id.hide_keypad_button_image);
        openKeypadLayout = (LinearLayout) rootView.findViewById(R.id.end_call_ayout_oppen_keypad);
        displayName = (TextView) rootView.findViewById(R.id.incall_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.incall_display_number);
        headsetImage = (ImageView) rootView.findViewById(R.id.headset_image);
        bluetoothImage = (ImageView) rootView.findViewById(R.id.bluetooth_image);
        speakerImage = (ImageView) rootView.findViewById(R.id.speaker_image);
        videoPhoneMessage = (ImageView) rootView.findViewById(R.id.video_phone_message);
        bcText = (TextView) rootView.findViewById(R.id.in_call_screen_bc);
        videoSpeakerLayout = (RelativeLayout) rootView.findViewById(R.id.video_speaker_layout_id);
        // Earpiece option: speaker art follows headsetPlugged, the auto-hide timer is cancelled
        // and nulled so it cannot fire on an already closed chooser and the next open schedules a
        // fresh one, then the session's speaker flag is cleared and audio goes to the earpiece.
        headsetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (headsetPlugged) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else{
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                avSession.setSpeakerOn(false);
                getEngine().getAudioService().routeToEarpiece();

            }
        });

        // Bluetooth option: clears the session's speaker flag, shows bluetooth art, routes to
        // bluetooth and closes the chooser with the same timer reset as the earpiece option.
        bluetoothImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avSession.setSpeakerOn(false);
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getEngine().getAudioService().routeToBluetooth();
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        // Loudspeaker option: active art and selected background, session speaker flag set, audio
        // routed to the speaker, chooser closed with the same timer reset.
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerButton.setBackgroundResource(R.drawable.speaker_active);
                videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
                avSession.setSpeakerOn(true);
                getEngine().getAudioService().routeToSpeaker();
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        ImageView videoKeypadButton = (ImageView) rootView.findViewById(R.id.video_phone_keypad);
        RelativeLayout videoKeypadLayout = (RelativeLayout) rootView.findViewById(R.id.video_keypad_layout_id);
        videoMessageLayout = (RelativeLayout) rootView.findViewById(R.id.video_call_message_layout_id);
        cameraButton = (ImageView) rootView.findViewById(R.id.video_phone_camera);
        muteButton =(ImageView)rootView.findViewById(R.id.video_phone_mute);
        holdButton =(ImageView)rootView.findViewById(R.id.video_phone_hold);
        speakerButton =(ImageView)rootView.findViewById(R.id.video_phone_speaker);

        muteLayout = (RelativeLayout) rootView.findViewById(R.id.video_mute_layout_id);
        holdLayout = (RelativeLayout) rootView.findViewById(R.id.video_hold_layout_id);
        cameraLayout = (RelativeLayout) rootView.findViewById(R.id.video_camera_layout_id);

        // Alpha 250 of 255 is the enabled look; disableCallButtons drops four of these to 125 and
        // enableCallButtons puts them back to 250.
        videoKeypadButton.getBackground().setAlpha(250);
        cameraButton.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        videoPhoneMessage.getBackground().setAlpha(250);

        // Reflects a hold already in place on the session when the view is built.
        if (avSession!=null) {
            if (avSession.isHeld()) {
                holdButton.setBackgroundResource(R.drawable.hold_active);
                holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
            }
        }
        // Route art is applied in order bluetooth, earpiece, speaker, so if more than one check is
        // true the later block wins. On the earpiece, ready with headset shows headset art, ready
        // alone shows phone art, and not ready shows plain speaker art.
        if (getEngine().getAudioService().isBluetoothRoute()) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }

        if (getEngine().getAudioService().isEarpieceRoute()) {
            if (audioRouteReady && headsetPlugged) {
                speakerButton.setBackgroundResource(R.drawable.headset_select);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            }else if (audioRouteReady) {
                speakerButton.setBackgroundResource(R.drawable.phone_select);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            } else {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            }
        }

        if(getEngine().getAudioService().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_active);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        dtmfKeypad = (LinearLayout) rootView.findViewById(R.id.view_incall_layout_dtmf_keypad);


        // Each key gets its digit, its letter caption, an int from 0 to 11 and the shared
        // listener; the 10 and 11 given to star and hash are the values the listener maps back to
        // "*" and "#".
        ViewUtils.setClickTagWithStrings(rootView, R.id.button0, "0", "+", 0, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button1, "1", "", 1, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button2, "2", "ABC", 2, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button3, "3", "DEF", 3, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button4, "4", "GHI", 4, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button5, "5", "JKL", 5, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button6, "6", "MNO", 6, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button7, "7", "PQRS", 7, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button8, "8", "TUV", 8, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button9, "9", "WXYZ", 9, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button_star, "*", "", 10, dtmfClickListener);
        ViewUtils.setClickTagWithStrings(rootView, R.id.button_shape, "#", "", 11, dtmfClickListener);

        // Disables itself against repeat taps (onResume re-enables it) and stops both the clock
        // and the answering task before writing the end text, so no pending tick overwrites it;
        // then hangs up.
        hangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hangButton.setEnabled(false);
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }

                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }

                statusText.setText(R.string.call_end);
                hangUpCall();
            }
        });
        // Second hang-up target; it calls hangUpCall directly and leaves timers and status text as
        // they are.
        hangImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hangUpCall();
            }
        });

        // Showing the keypad swaps the end-call row for the open-keypad row; hideKeypadImage
        // reverses both swaps.
        videoKeypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               dtmfKeypad.setVisibility(View.VISIBLE);
                openKeypadLayout.setVisibility(View.VISIBLE);
                endCallLayout.setVisibility(View.GONE);
            }
        });

        hideKeypadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dtmfKeypad.setVisibility(View.GONE);
                openKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);

            }
        });

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleMute(muteButton);
            }
        });


        holdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleHold();
            }
        });

        // Behaviour depends on audioRouteReady. When ready it toggles the chooser: closing cancels
        // the auto-hide timer; opening schedules a 5000 ms hide unless one is already pending,
        // restores the bluetooth option's alpha that onAudioRouteReset may have dimmed, and sets
        // earpiece art from headsetPlugged. When not ready it calls toggleSpeaker.
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (audioRouteReady) {
                    if (speakerLayout.isShown()) {
                        if (speakerHideTimer != null) {
                            speakerHideTimer.cancel();
                            speakerHideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        if(speakerHideTimer == null){
                            speakerHideTimer = new NamedTimer("speaker layout hide");
                            speakerHideTimer.schedule(createSpeakerHideTask(), 5000);
                        }
                        bluetoothImage.getBackground().setAlpha(250);
                        if (headsetPlugged) {
                            headsetImage.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetImage.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                toggleSpeaker();
                }
            }
        });

        videoMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // Starts a conversation with the current caller's number and display name.
               startConversation(avSession.getPhoneNumber(), avSession.getDisplayName(),
                        null, false);
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Stores the video request and view mode 3 in the navigator, then hands off to the
                // host activity; the cast throws ClassCastException if that activity does not
                // implement AudioRouteListener.
                getNavigator().putBoolean(AppConstants.VIDEO_CALL_REQUESTED, true);
                getNavigator().putInt(AppConstants.VIEW_MODE, 3);
                Logger.d(TAG, "ScreenInCall videoCall Button clicked");
                ((AudioRouteListener) getActivity()).processVideoCall("true");
            }
        });

        // bc counts from the wrapper now reach updateBCStatistic; initSession is given no call id,
        // so it searches for an active session.
        ZangiWrapper.setStatisticListener(this);
        initSession(null, rootView);

            // Brings the mute button's look in line with a mute already set on the session.
            if (avSession != null && avSession.isMicMuted()) {
                avSession.setMicMuted(true);
                muteButton.setBackgroundResource(R.drawable.mute_active);
                muteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
            }

        // Shows the last count stored by updateBCStatistic, or 6 when none has been stored.
        bcText.setText(String.format("bc: %d", getNavigator().getInt("BC_COUNT", 6)));
        return rootView;
    }

 @Override
  public void updateBCStatistic( final int count) {
        Logger.d("statisticsBCHandler", "ScreenInCall");
        if( getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bcText.setText(String.format("bc: %d", count));
                }
            });
        }
        getNavigator().putInt("BC_COUNT", count);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "ScreenInCall onDestroy()");
        super.onDestroy();
        restoreSpeakerUi();
        if (inCallTimer != null) {
            inCallTimer.cancel();
            Logger.d(TAG, "ScreenInCall mTimerInCall.cancel()");
        }
        cancelBlankPacketTimer();
    }

    @Override
    public void onDetach() {
        // Removes the listeners added in onAttach so no route or headset callback reaches a
        // detached fragment.
        super.onDetach();
        getEngine().getAudioService().getMediaEventNotifier().removeListener(this);
        getEngine().getAudioService().getMediaStateNotifier().removeListener(this);
        getEngine().getAudioService().getMediaListeners().removeListener(this);
        Logger.d(TAG, "!!!!!Detach");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume" + avSession);
        if (avSession != null) {
            if (!avSession.isHeld()) {
                holdButton.setBackgroundResource(R.drawable.hold);
                holdLayout.setBackgroundResource(R.drawable.holde_layout_bg);
            }
        }

        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        hangButton.setEnabled(true);
    }

    /**
     * Builds the task that closes the route chooser after its delay. The view change and the timer
     * reset are posted to the UI thread, and nothing happens once the fragment is detached.
     * Nulling speakerHideTimer lets the next open of the chooser schedule a new hide.
     */
    private TimerTask createSpeakerHideTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            speakerLayout.setVisibility(View.GONE);
                            if (speakerHideTimer != null) {
                                speakerHideTimer.cancel();
                            }
                            speakerHideTimer = null;
                        }
                    });
                }
            }
        };
    }

    /**
     * Called only by the clock task, while the call is held and the audio service reports a system
     * call active; dims camera, mute, hold and speaker and disables their layouts.
     */
    private void disableCallButtons() {
        cameraLayout.setEnabled(false);
        speakerLayout.setEnabled(false);
        muteLayout.setEnabled(false);
        holdLayout.setEnabled(false);
        cameraButton.getBackground().setAlpha(125);
        speakerButton.getBackground().setAlpha(125);
        muteButton.getBackground().setAlpha(125);
        holdButton.getBackground().setAlpha(125);
        buttonsDisabled = true;
    }

    /**
     * Called only by the clock task to undo disableCallButtons once that condition ends.
     */
    private void enableCallButtons() {
        cameraLayout.setEnabled(true);
        speakerLayout.setEnabled(true);
        muteLayout.setEnabled(true);
        holdLayout.setEnabled(true);
        cameraButton.getBackground().setAlpha(250);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        buttonsDisabled = false;
    }

    /**
     * Binds avSession and fills in the caller. A null callId searches with a predicate that
     * accepts any non-null active session; a given id, as from the CONNECTED event, looks the
     * session up directly. statusText is bound here, so it is null before the first call. When no
     * session is found, nothing else changes.
     */
    private void initSession(final String callId, final View v) {
        if (callId == null) {
            avSession = CallSession.findSession(new Predicate<CallSession>() {
                @Override
                public boolean test(final CallSession session) {
                    return session != null && session.isActive();
                }
            });
        } else {
            avSession = CallSession.getSession(callId);
        }
        Logger.d(TAG, "!!!!!handleSipEventInCall avSession =" + avSession);
        statusText = (TextView) v.findViewById(R.id.view_call_trying_textView_info);
        if (avSession != null) {
            final String number = avSession.getPhoneNumber();
            // Name precedence: a stored contact's name; otherwise the session's display name if
            // present and non-empty, else its caller id; with no display name at all, the number
            // becomes the name and the number line is hidden.
            final ZangiContact contact = getContactService().getContactByNumber(number);
            displayNumber.setText(number);
            if (contact != null) {
                displayName.setText(contact.getName());
                if (contact.getExtId() != null) {
                    // The photo is loaded at the avatar's layout height, then used for the
                    // circular avatar and for a background blurred with radius 3, and recycled
                    // after both uses. Without a photo, a generated avatar from the first and last
                    // names and a plain background colour are used.
                    Bitmap bitmap = loadContactPhoto(
                            contact.getExtId(),
                            avatarImage.getLayoutParams().height);
                    if (bitmap != null) {
                        setCircleBitmap(bitmap, avatarImage, contact.getExtId());
                        callingScreenBg.setImageBitmap(BitmapUtils.blur(bitmap, 3));
                        bitmap.recycle();
                    } else {
                        Bitmap avatarBitmap = loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId());
                        avatarImage.setImageBitmap(avatarBitmap);
                        callingScreenBg.setBackgroundColor(getResources().getColor(R.color.call_screen_color));
                    }
                } else {
                    avatarImage.setImageDrawable(defaultAvatar);
                }
            } else {
                if (avSession.hasDisplayName()) {
                    if (avSession.getDisplayName().length() != 0) {
                        displayName.setText(avSession.getDisplayName());
                    } else {
                        displayName.setText(avSession.getCallerId());
                    }
                } else {
                    displayName.setText(number);
                    displayNumber.setVisibility(View.GONE);
                }
            }

            if (!avSession.isAudioPlaying()) { // no audio yet: show "answering" after a delay
                // An earlier answering task is cancelled first so only one is pending; when audio
                // already plays, the clock starts at once instead.
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                audioWaitTimer = new NamedTimer("Audio Waiting Timer");
                audioWaitTask = createAnsweringTask();
                audioWaitTimer.schedule(audioWaitTask, CallingFragmentActivity.AUDIO_WAITING_MESSAGE_TIMEOUT);
            } else {
                startCallTimer();
            }
        }
    }

    private void cancelBlankPacketTimer() {
        blankPacketTimer.cancel();
    }

    private void restoreSpeakerUi() {
        // Run from onDestroy: if the system loudspeaker is still on, the speaker art returns to
        // idle and speakerEnabled is cleared, without changing the route itself; an open keypad is
        // closed and the end-call row restored.
        if (avSession != null) {
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
                speakerEnabled = false;
            }
            if (dtmfKeypad.isShown()) {
                dtmfKeypad.setVisibility(View.GONE);
                openKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the clock at most once: while a clock task exists or the call is not yet connected it
     * only shows the connecting text. Since every cancel path nulls callTimerTask, a later call
     * can start a fresh clock.
     */
    private void startCallTimer() {
        if (callTimerTask != null || !avSession.isCallConnected()) {
            statusText.setText(R.string.connecting);
            return;
        }

        inCallTimer = new NamedTimer("Timer In Call");
        // Each tick returns early when detached or without a session. Held: the label says another
        // call or on hold, and buttons are disabled while a system call is active, otherwise
        // enabled with the camera kept off. Remote held: camera off and the other-call label.
        // Otherwise the camera and buttons are enabled and the elapsed time is shown.
        callTimerTask = new TimerTask() {
            @Override
            public void run() {
                final String text;
                String timeLabel = "";
                final Activity activity = getActivity();
                if (activity == null || avSession == null) {
                    return ;
                }
                if (avSession.isHeld()) {
                    timeLabel = avSession.isRemoteHeld()
                            ? getString(R.string.is_on_anoter_call_hold)
                            : getString(R.string.call_on_hold);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getEngine().getAudioService().isSystemCallActive()) {
                                if (!buttonsDisabled) {
                                        disableCallButtons();
                                    }
                               } else {
                                    if (buttonsDisabled) {
                                         enableCallButtons();
                                    }
                                    cameraLayout.setEnabled(false);
                                    cameraButton.getBackground().setAlpha(125);
                                    }
                                }
                            });

                        } else{
                            if (avSession.isRemoteHeld()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraLayout.setEnabled(false);
                                        cameraButton.getBackground().setAlpha(125);
                                    }
                                });
                                timeLabel = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                if(statusText != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cameraLayout.setEnabled(true);
                                                cameraButton.getBackground().setAlpha(250);
                                                if (buttonsDisabled) {
                                                   enableCallButtons();
                                                }
                                            }
                                        });

                                        // Elapsed time since the session's start, split into
                                        // hours, minutes and seconds: 3,725,000 ms gives 1 hour,
                                        // 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown
                                        // as "01:02:05".
                                        callDurationMs = SystemClock.elapsedRealtime() - avSession.getStartTime();
                                        timeLabel = String.format("%02d:%02d:%02d",
                                                TimeUnit.MILLISECONDS.toHours(callDurationMs),
                                                TimeUnit.MILLISECONDS.toMinutes(callDurationMs) -
                                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(callDurationMs)),
                                                TimeUnit.MILLISECONDS.toSeconds(callDurationMs) -
                                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDurationMs)));
                                }
                            }
                        }


                        // The label is copied into a final local so the posted Runnable can read
                        // it.
                        text = timeLabel;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText(text);
                            }
                        });
                    }
                };

                // Scheduled with delay 0 and period 1000 ms.
                inCallTimer.schedule(callTimerTask, 0, 1000);
            }


    /**
     * Builds the task that shows the answering text once the wait timeout passes, unless audio has
     * started meanwhile or the fragment is detached.
     */
    private TimerTask createAnsweringTask() {
        return new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (avSession.isAudioPlaying() || activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.answering);
                    }
                });
            }
        };
    }

    private void toggleSpeaker() {
        // Decides from the application audio manager's speakerphone state, not from any flag here.
        // Reached only from the speaker button while audioRouteReady is false.
        if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
            getEngine().getAudioService().routeToEarpiece();
            avSession.setSpeakerOn(false);
            speakerButton.setBackgroundResource(R.drawable.speaker);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else {
            avSession.setSpeakerOn(true);
            getEngine().getAudioService().routeToSpeaker();
            speakerButton.setBackgroundResource(R.drawable.speaker_active);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);

        }
    }

    /**
     * Flips the session's microphone mute and restyles the given button and the mute layout to
     * match.
     */
    private void toggleMute(ImageView btn) {
        if (avSession.isMicMuted()) {
            avSession.setMicMuted(false);
            btn.setBackgroundResource(R.drawable.mute);
            muteLayout.setBackgroundResource(R.drawable.mute_layout_bg);
        } else {
            avSession.setMicMuted(true);
            btn.setBackgroundResource(R.drawable.mute_active);
            muteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
    }

    /**
     * Flips hold from the session's isHeld: art first, then mute enabled or disabled, then onHold,
     * then the session call. Mute is locked while the call is held.
     */
    private void toggleHold() {
        if (avSession.isHeld()) {
            holdButton.setBackgroundResource(R.drawable.hold);
            holdLayout.setBackgroundResource(R.drawable.holde_layout_bg);
            muteLayout.setEnabled(true);
            onHold = false;
            avSession.resumeCall();
        } else {
            holdButton.setBackgroundResource(R.drawable.hold_active);
            holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
            muteLayout.setEnabled(false);
            onHold = true;
            avSession.holdCall();
        }
    }

    /**
     * CONNECTED re-binds the session by id and restarts the wait or clock flow; REMOTE_RESUME
     * brings the screen forward when the app is backgrounded; LOCAL_RESUME_OK closes the screen
     * without a session and hands video calls to the host; end and failure events stop both timers
     * and set final text; AUDIO swaps the wait for the clock.
     */
    @Override
    public void onUiEvent(final ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            case CONNECTED:
                initSession(args.getSessionId(), rootView);
                break;
            case REMOTE_RESUME:
                   if (ZangiApplication.isAppInBackground()) {
                        getScreenService().bringToFront();
                   }
                break;
            case LOCAL_RESUME_OK:
                // No session is bound, so there is nothing to resume and the screen closes.
                if (avSession == null) {
                    closeScreen();
                    break;
                }
                if (avSession.isHeld()) {
                    holdButton.setBackgroundResource(R.drawable.hold_active);
                    holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
                    onHold = false;
                    muteLayout.setEnabled(true);
                    speakerLayout.setEnabled(true);
                }
                // A resumed call with video on is passed to the host activity, which switches to
                // the video screen.
                if (avSession.isVideoOn() && getActivity() != null) {
                    ((AudioRouteListener) getActivity()).processVideoCall("true");

                }
                break;
            // Both end states disable the camera action and stop both timers before writing the
            // end text, so a pending tick cannot overwrite it.
            case TERMINATED:
            case TERMWAIT:
                cameraLayout.setEnabled(false);
                Logger.d(TAG, "!!!!!ScreenInCall Terminated callid=" + args.getSessionId());
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                statusText.setText(R.string.call_end);
                break;
            // Same teardown as the end states, but the status reads as a failed call.
            case NO_AUDIO:
                Logger.d(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                statusText.setText(R.string.call_failed);
                break;
            // Handled exactly like NO_AUDIO: both timers stopped and failed text shown.
            case CLOSE_ANSWERING_INCOMING:
                Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                statusText.setText(R.string.call_failed);
                break;
            // The clock starts only when an answering wait was pending; if audio was already
            // playing during initSession, the clock was started there and nothing more is needed.
            case AUDIO:
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                    startCallTimer();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void updateStatistic(int duration, int connectionType, double quality) {

    }

    @Override
    public void onCallStarted() {

    }

    @Override
    public void onCallStopped() {

    }
}
