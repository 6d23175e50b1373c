/*
 * Keeps a static registry of call sessions keyed by session id, and drives each call from creation
 * through media setup, hold, hang-up and the recents entry. The static factories create a
 * CallWrapper, ask the native layer to prepare the call, and store the session under the sessions
 * lock; every later lookup takes the same lock. Each session arms a failure timer when it is
 * built, and extendSuicideTimer swaps it for a second one. setState is the hub: entering IN_CALL
 * starts the media objects and registers for audio-route events, and entering TERMINATED releases
 * them, unregisters and writes the recents entry. startAudio must run before IN_CALL, because only
 * it creates the media objects.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import com.amazonaws.transform.MapEntry;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.types.MediaRoutingType;
import com.zalrebex.zangi.core.utils.AudioProcessHelper;
import com.zalrebex.zangi.core.utils.CollectionUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NetworkUtils;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.SessionMap;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioRenderer;
import com.zalrebex.zangi.core.media.AudioRouter;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioRendererWrapper;
import com.zalrebex.zangi.core.wrapper.AudioRouterWrapper;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.CallWrapperBase;
import com.zalrebex.zangi.core.wrapper.CallWrapperExtended;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.TimerTask;

public class CallSession extends BaseCallSession implements
        CallMediaStateListener, CallMediaEventListener, Serializable {
    private final static String TAG = CallSession.class.getCanonicalName();
    /**
     * Shared by every session. Each static method synchronizes on this map itself, so a lookup, a
     * check-then-put or a check-then-remove is atomic with respect to the others.
     */
    private static final SessionMap<String, CallSession> sessions = new SessionMap<String, CallSession>(true);
    public static final Object LOCK = new Object();
    /**
     * Never null after construction, because the constructor substitutes a new CallWrapper for a
     * null argument, so the many calls on it below need no null check.
     */
    private CallWrapper wrapper;
    private final ZangiRecentItem recentCall;
    private final SignalingService signalingService;
    private AudioConsumer audioConsumer;
    private AudioRenderer audioRenderer;
    private VideoProducer videoProducer;
    private AudioRouter audioRouter;
    private CallInfo callInfo;
    /**
     * Set once the media objects exist, so initializeConsumersAndProducers creates them at most
     * once per session.
     */
    private boolean mediaInitialized;
    private boolean videoOn;
    /**
     * Cleared by the suicide task itself after it runs, or by extendSuicideTimer when it takes
     * over.
     */
    private NamedTimer suicideTimer;
    /**
     * Null means the call has not been extended. The first suicide task reads this to decide
     * whether it may still fail the call.
     */
    private NamedTimer extendedSuicideTimer = null;
    private boolean localHold = false;
    /**
     * True between startFakeCall and the next startCall, which turns it into fakeCallStarted.
     */
    private boolean fakeCall = false;
    private boolean fakeCallStarted = false;
    private boolean videoSwitched = false;
    private boolean recordingEnabled = false;
    private String displayName;

    /**
     * Shared by the three factories, which hold the sessions lock while calling it. The recents
     * start time taken here is provisional; entering IN_CALL overwrites it, so only the talk time
     * is recorded for connected calls.
     */
    protected CallSession(CallWrapper wrapper, MediaType mediaType, State state, long channel) {
        this.wrapper = wrapper == null ? new CallWrapper() : wrapper;
        this.signalingService = EngineManager.getInstance().getSignalingService();
        this.recentCall = new ZangiRecentItem();
        this.recentCall.setMediaType(mediaType);
        this.recentCall.setStartTime(System.currentTimeMillis());
        this.setStartElapsed(SystemClock.elapsedRealtime());
        this.mediaType = mediaType;
        // super.setState is used so that the initial state skips this class's override: no
        // listener registration, no media start and no state-change notification happen during
        // construction.
        super.setState(state);
        suicideTimer = new NamedTimer("AV session suicide timer");
        // The first timeout is 50 * 1000 plus the channel value. For example, channel 0 (every
        // incoming session) gives 50000 and channel 250 gives 50250. When it fires, this task
        // fails the call only if extendSuicideTimer has not run before then.
        suicideTimer.schedule(suicideTask, 50 * 1000 + channel);
    }

    /**
     * Searches under the registry lock, so the predicate runs while that lock is held and should
     * not take other locks that a registry caller might hold.
     */
    public static CallSession findSession(Predicate<CallSession> predicate) {
        synchronized (sessions) {
            return CollectionUtils.find(sessions.values(), predicate);
        }
    }

    /**
     * Returns null when the native prepare step fails, and then nothing is stored. On success the
     * session starts in NONE, which is the only state from which startCall actually places the
     * call.
     */
    public static CallSession createOutgoingSession(MediaType mediaType, String callee, long channel) {
        Logger.debug(TAG, "!!!!!Create out session" + mediaType);
        synchronized (CallSession.sessions) {
            CallWrapper wrapper = new CallWrapper();
            if (ZangiWrapper.prepareCall_(wrapper.getSessionId()) < 0) {
                Logger.debug(TAG, "!!!!!Create out session" + mediaType);
                return null;
            }
            // The channel only shifts the first suicide timeout; for example, channel 120 fires it
            // after 50120 ms.
            CallSession session = new CallSession(wrapper, mediaType, State.NONE, channel);
            Logger.debug(TAG, "!!!!!Out session created " + session.getId());
            CallSession.sessions.put(session.getId(), session);
            session.setOutgoing(true);
            session.setPhoneNumber(callee);
            return session;
        }
    }

    /**
     * Builds a session for a call offered by the peer. The wrapper passed in is kept as is, and
     * the session starts in INCOMING, so startCall will not place it.
     */
    public static CallSession createIncomingSession(CallWrapper wrapper, RtmpMediaType type, String caller,
                                                    String callee) {
        synchronized (CallSession.sessions) {
            MediaType mediaType;

            switch (type) {
                case rtmp_media_audio:
                    mediaType = MediaType.Audio;
                    break;
                case rtmp_media_video:
                    mediaType = MediaType.Video;
                    break;
                case rtmp_media_audiovideo:
                    mediaType = MediaType.AudioVideo;
                    break;
                // Any other media type yields null, and no session is created or stored.
                default:
                    return null;
            }

            CallSession session = new CallSession(wrapper, mediaType, State.INCOMING, 0);
            Logger.debug(TAG, "!!!!!Take incoming session= " + session);
            // With a null caller the from, to and phone numbers stay unset. Otherwise "+" is
            // prefixed for display, so caller 37411 gives from "+37411" while the phone number
            // keeps the bare 37411.
            if (caller != null) {
                session.setFromNumber("+" + caller);
                session.setToNumber("+" + callee);
                session.setPhoneNumber(caller);
            }

            CallSession.sessions.put(session.getId(), session);
            return session;
        }
    }


    /**
     * Returns null for an unknown id. The containsKey check and the get run under the same lock,
     * so a concurrent removeSession cannot split them.
     */
    public static CallSession getSession(String sessionId) {
        synchronized (CallSession.sessions) {
            CallSession session = sessions.containsKey(sessionId) ? sessions.get(sessionId) : null;
            return session;
        }
    }


    public static CallSession createFakeSession(String callee, long channel) {
        synchronized (CallSession.sessions) {
            CallWrapper wrapper = new CallWrapper();
            wrapper.setAudioOnly(true);
            if (ZangiWrapper.prepareCall_(wrapper.getSessionId()) < 0) {
                return null;
            }
            CallSession session = new CallSession(wrapper, MediaType.Audio, State.NONE, channel);
            CallSession.sessions.put(session.getId(), session);
            session.setOutgoing(true);
            session.setPhoneNumber(callee);
            return session;
        }
    }


    /**
     * Ignores null and sessions no longer in the map, so a second removal of the same session does
     * nothing. cleanup runs before the entry is removed, while the lock is still held.
     */
    public static void removeSession(CallSession session) {
        synchronized (CallSession.sessions) {
            if (session != null && CallSession.sessions.containsKey(session.getId())) {
                String sessionId = session.getId();
                session.cleanup();
                CallSession.sessions.remove(sessionId);
            }
        }
    }

    /**
     * Creates the media objects only for Audio and AudioVideo sessions. A Video-only session gets
     * none and returns false. After the first success it returns true without doing anything. Only
     * the consumer and the router are given the session id.
     */
    private boolean initializeConsumersAndProducers() {
        Logger.info(TAG, "initializeConsumersAndProducers()");
        boolean initialized = true;
        if (!mediaInitialized) {
            if (mediaType == MediaType.Audio || mediaType == MediaType.AudioVideo) {
                audioConsumer = new AudioConsumer(new AudioConsumerWrapper());
                audioConsumer.setSessionId(super.getId());
                audioRouter = new AudioRouter(new AudioRouterWrapper());
                audioRouter.setSessionId(super.getId());
                audioRenderer = new AudioRenderer(new AudioRendererWrapper());
                videoProducer = new VideoProducer(new VideoProducerWrapper());
                mediaInitialized = true;
            } else {
                initialized = false;
            }
        }
        return initialized;
    }

    private void releaseMedia() {
    }

    /**
     * Returns the audio codec list as the key and the video codec list as the value, each a
     * semicolon-separated string. Both are chosen from the device's computing power and then
     * trimmed for a 2G network.
     */
    private MapEntry<String, String> buildCodecSettings() {
        MapEntry<String, String> result = new MapEntry<String, String>();

        int compPow = ZangiApplication.getComputingPower();

        String videoCodecs = getVideoCodecs(compPow);

        String audioCodecs = getAudioCodecs(compPow);

        // On 2G, the full audio list
        // "opus16_16;opus16_8;gsm;gsm_2g;speex;speex_2g;opus_abc;gsm_abc" becomes
        // "opus16_8;gsm_2g;speex_2g;" after the removals, and the trailing separator is trimmed
        // below. The video entry "vp8.5;" becomes "vp8.5_2g;", while "vp8.1" alone has no such
        // entry and stays the same.
        switch (NetworkUtils.getNetworkType()) {
            case TBIReachableVia2G:
                audioCodecs = audioCodecs.replaceAll("opus16_16;", "")
                        .replaceAll("gsm;", "")
                        .replaceAll("speex;", "")
                        .replaceAll("opus_abc;", "")
                        .replaceAll("gsm_abc", "");
                videoCodecs = videoCodecs.replaceAll("vp8.5;", "vp8.5_2g;");
                break;
            default:
                break;
        }
        // Needed when the first entry is removed. For example, "gsm_abc;gsm;gsm_2g;speex;speex_2g"
        // on 2G reduces to ";gsm_2g;speex_2g", and this step turns it into "gsm_2g;speex_2g".
        if (audioCodecs.startsWith(";")) {
            audioCodecs = audioCodecs.substring(1);
        }

        if (audioCodecs.endsWith(";")) {
            audioCodecs = audioCodecs.substring(0, audioCodecs.length() - 1);
        }

        result.setKey(audioCodecs);
        result.setValue(videoCodecs);
        return result;
    }

    public static int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Below 3000000 only "vp8.1" is offered. From 3000000 up to 5000000 the list is "vp8;vp8.1",
     * and above that the full four-codec list is used. For example, 4000000 gives "vp8;vp8.1".
     */
    private String getVideoCodecs(int computingPower) {
        String videoCodecs = "vp8.5;vp8.4;vp8;vp8.1";
        if (computingPower < 3000000) {
            videoCodecs = "vp8.1";
        } else if (computingPower < 5000000) {
            videoCodecs = "vp8;vp8.1";
        }
        return videoCodecs;
    }

    /**
     * The power threshold picks between the short gsm/speex list and the longer list that includes
     * opus. The native flag then chooses the order: when it is nonzero, the "_abc" codecs move to
     * the front.
     */
    private String getAudioCodecs(int computingPower) {
        String audioCodecs = "opus16_16;opus16_8;gsm;gsm_2g;speex;speex_2g;opus_abc;gsm_abc";
        int res = ZangiWrapper.getAudioBlockCountry();
        if (computingPower < 3000000) {
            if (res == 0) {
                audioCodecs = "gsm;gsm_2g;speex;speex_2g;gsm_abc";
            } else {
                audioCodecs = "gsm_abc;gsm;gsm_2g;speex;speex_2g";
            }
        } else {
            if (res == 0) {
                audioCodecs = "opus16_16;opus16_8;gsm;gsm_2g;speex;speex_2g;opus_abc;gsm_abc";
            } else {
                audioCodecs = "opus_abc;gsm_abc;opus16_16;opus16_8;gsm;gsm_2g;speex;speex_2g";
            }
        }
        return audioCodecs;
    }

    /**
     * A session counts as active in every state except TERMINATED, including NONE and INCOMING.
     */
    public static boolean hasActiveSession() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first active session that the registry iteration yields, or null. If more than
     * one session is active, which one comes back depends on the map's iteration order.
     */
    public static CallSession getActiveSession() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive()) {
                    return session;
                }
            }
            return null;
        }
    }


    public boolean isEchoCanceled() {
        return wrapper.isEchoCanceled();
    }

    public boolean isCallConnected() {
        return wrapper.isConnected();
    }

    /**
     * If the route service still reports audio on the headset after a disconnect, the headset
     * routing is applied again through onAudioRoutedToHeadset.
     */
    @Override
    public void onHeadsetDisconnected2() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        boolean audioGoesByHeadset = EngineManager.getInstance().getAudioRouteService().isAudioGoesByHeadset();
        if (audioGoesByHeadset) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onAudioRoutedToHeadset();
        }
    }

    @Override
    public void onHeadsetConnected2() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected()");

        // Blocks the calling thread for 500 ms before asking the route service. An interrupt only
        // ends the wait early.
        try {
            Thread.sleep(500);
        } catch (Exception ignored) {

        }

        boolean audioGoesByHeadset = EngineManager.getInstance().getAudioRouteService().isAudioGoesByHeadset();
        if (audioGoesByHeadset) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onAudioRoutedToHeadset();
        }
    }

    @Override
    public void onAudioRoutedToBluetooth() {
        MediaRoutingType ZangiMediaRoutingType = MediaRoutingType.ROUTING_BLUETOOTH;
        if (audioRouter != null) {
            audioRouter.routeAudio(ZangiMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT ZangiMediaRoutingType = " + ZangiMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    @Override
    public void onAudioRoutedToHeadset() {
        AudioProcessSettings settings = AudioProcessHelper.getSettings();
        MediaRoutingType ZangiMediaRoutingType = MediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;
        // With the headsetOff setting, the routing type comes from the route service instead of
        // the fixed hardware-headset value. Nothing is routed until the router exists.
        if (settings.headsetOff) {
            ZangiMediaRoutingType = EngineManager.getInstance().getAudioRouteService().getHeadsetRoutingType();
        }
        if (audioRouter != null) {
            audioRouter.routeAudio(ZangiMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT ZangiMediaRoutingType = " + ZangiMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    @Override
    public void onAudioRoutedToSpeaker() {
        MediaRoutingType ZangiMediaRoutingType = MediaRoutingType.ROUTING_SPEAKER;
        if (audioRouter != null) {
            audioRouter.routeAudio(ZangiMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT ZangiMediaRoutingType = " + ZangiMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    /**
     * Gives 0 until the media objects are created and again after TERMINATED clears them.
     * getVideoHeight behaves the same way.
     */
    public int getVideoWidth() {
        return videoProducer != null ? videoProducer.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoProducer != null ? videoProducer.getHeight() : 0;
    }

    public boolean isAudioPlaying() {
        return audioRenderer != null ? audioRenderer.isPlaying() : false;
    }

    /**
     * Covariant return: getWrapper returns CallWrapperBase, while this returns
     * CallWrapperExtended, so getWrapper's result must be of that type as well.
     */
    @Override
    protected CallWrapperExtended getWrapperBase() {
        return getWrapper();
    }

    public int compareWith(SessionInfo info) {
        return 0;
    }

    /**
     * Returns 0 without configuring anything while there is no producer.
     */
    public int configureVideoProducer(boolean on, int orientation) {
        return videoProducer != null ? videoProducer.configure(on, orientation) : 0;
    }

    public void pauseAudio() {
        if (audioRenderer != null)
            audioRenderer.pause();
    }

    /**
     * Creates the media objects if needed, so this must run before the session reaches IN_CALL for
     * setState to start them.
     */
    public void startAudio() {
        initializeConsumersAndProducers();
        if (audioRenderer != null)
            audioRenderer.start();
    }

    public boolean isLocalHold() {
        return localHold;
    }

    public boolean isFakeCall() {
        return fakeCall;
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public boolean isVideoSwitched() {
        return videoSwitched;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    // Replaces the initial suicide timer with the extended one
    public void extendSuicideTimer() {
        // Once: a call result delivered again finds the timer extended already.
        if (extendedSuicideTimer != null) {
            return;
        }
        // The extended deadline is a fixed 45000 ms from this call, regardless of how much of the
        // first timeout had already passed.
        extendedSuicideTimer = new NamedTimer("AV session suicide timer");
        extendedSuicideTimer.schedule(extendedSuicideTask, 45000L);
        // Both the Timer and the task are cancelled. The task is created once per session and
        // cannot be scheduled again, so the first timer never restarts.
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }

    /**
     * Does its work on a new thread, so it returns before the call is placed. The result of the
     * native start is only logged and never reaches the caller.
     */
    public void startCall(final int orientation) {
        Logger.debug(TAG, "CHECK_PHASE startCall() ");
        final String TAG_THREAD = "startCallThread";
        // Turns a fake call into a started one, so that isFakeCallStarted reports true from here
        // on.
        if (this.fakeCall) {
            Logger.debug(TAG, "CHECK_PHASE startCall() inFakeCallState ");
            this.fakeCall = false;
            this.fakeCallStarted = true;
        }
        Thread thread = new Thread(TAG_THREAD) {
            @Override
            public void run() {
                MapEntry<String, String> codecSettings = buildCodecSettings();
                // 1 on a 2G network, otherwise 0. It is passed to the native start alongside both
                // codec lists.
                int networkType = NetworkUtils.getNetworkType().equals(NetworkUtils.NetworkType.TBIReachableVia2G) ? 1 : 0;
                Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run()");
                // Only a session still in NONE moves to IN_PROGRESS and places the call. Incoming
                // sessions start in INCOMING and skip the start entirely.
                if (state == BaseCallSession.State.NONE) {
                    setState(BaseCallSession.State.IN_PROGRESS);
                    boolean resultVideo;
                    boolean resultAudio;
                    // AudioVideo and Video both take the video path. Audio and any other value
                    // take the audio path.
                    switch (getMediaType()) {
                        case AudioVideo:
                        case Video:
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                            resultVideo = wrapper.startVideoCall(getPhoneNumber(), codecSettings.getKey(), codecSettings.getValue(),
                                    networkType, orientation);
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                            break;
                        case Audio:
                        default:
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                            resultAudio = wrapper.startAudioCall(getPhoneNumber(), codecSettings.getKey(), codecSettings.getValue(), networkType,
                                    orientation);
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                            break;
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Does nothing until the media objects exist, because the renderer is created by
     * initializeConsumersAndProducers.
     */
    public final void attachRenderer(Context context, NativeGL20RendererYUV video) {
        if (audioRenderer != null)
            audioRenderer.attach(context, video);
    }

    /**
     * Attaches the preview and then starts the producer. Without a producer, neither step happens.
     */
    public final void attachPreview(MyProxyVideoProducerPreview preview, Context context) {
        if (videoProducer != null) {
            videoProducer.attachPreview(preview, context);
            videoProducer.start();
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this task already exists
     * when the constructor schedules it. It fails a call that never reached IN_CALL or TERMINATED
     * within the first timeout.
     */
    private final TimerTask suicideTask = new TimerTask() {
        @Override
        public void run() {
            if (CallSession.this.state != State.IN_CALL && CallSession.this.state != State.TERMINATED) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mState = " + CallSession.this.state);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                String sessionId = getId();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                CallSession sessionByUUID = getSession(sessionId);

                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide session = " + sessionByUUID);

                // A failure needs two things: the session is still in the map, and
                // extendSuicideTimer has not yet created the extended timer. If either is missing,
                // this run only stops its own timer.
                if (getSession(sessionId) != null && extendedSuicideTimer == null) {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall();
                }
            }
            // Runs whether or not the call was failed, so the timer thread ends after this single
            // run.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Same check as the first task, but without the extended-timer guard, because it is the
     * extended timer.
     */
    private final TimerTask extendedSuicideTask = new TimerTask() {
        @Override
        public void run() {
            if (CallSession.this.state != State.IN_CALL && CallSession.this.state != State.TERMINATED) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + CallSession.this.state);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                String sessionId = getId();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                CallSession sessionByUUID = getSession(sessionId);

                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended session = " + sessionByUUID);

                if (getSession(sessionId) != null) {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall();
                }
            }
            extendedSuicideTimer.cancel();
            extendedSuicideTimer = null;
        }
    };


    /**
     * Acts only on a real change, so repeating the same state neither restarts media nor registers
     * listeners twice, nor notifies anyone. Other new states only update the base state and
     * notify.
     */
    @Override
    public void setState(final State state) {
        if (this.state != state) {
            super.setState(state);

            switch (state) {
                case IN_CALL:
                    // The talk time counts from here.
                    recentCall.setStartTime(System.currentTimeMillis());
                    setStartElapsed(SystemClock.elapsedRealtime());
                    setAudioMode(true);
                    MediaRoutingType mediaRoutingType = EngineManager.getInstance().getAudioRouteService().getHeadsetRoutingType();
                    Logger.debug(TAG, "AUDIO-ROUT ZangiMediaRoutingType = " + mediaRoutingType);
                    EngineManager.getInstance().getAudioRouteService().getMediaStateNotifier().addListener(this);
                    EngineManager.getInstance().getAudioRouteService().getMediaEventNotifier().addListener(this);
                    Logger.debug(TAG, "AUDIO-ROUT Listeners Added");
                    // The media starts only if startAudio created it beforehand. For a Video-only
                    // session it never does, so only the producer step below applies.
                    if (audioRouter != null && audioConsumer != null) {
                        int v = EngineManager.getInstance().getAudioRouteService().getHeadsetRoutingType().getValue();
                        audioRouter.setRoutingType(v);
                        audioConsumer.start();
                        audioConsumer.play();
                        audioRouter.start();
                    }
                    if (videoProducer != null) {
                        videoProducer.resume();
                    }
                    break;
                case TERMINATED:
                    EngineManager.getInstance().getAudioRouteService().getMediaStateNotifier().removeListener(this);
                    EngineManager.getInstance().getAudioRouteService().getMediaEventNotifier().removeListener(this);
                    Logger.debug(TAG, "AUDIO-ROUT Listeners Removed");
                    // A non-null audioConsumer is taken to mean that all four media objects exist,
                    // because initializeConsumersAndProducers creates them together. The other
                    // three are released without their own null checks.
                    if (audioConsumer != null) {
                        audioConsumer.release();
                        audioConsumer = null;
                        audioRouter.stop();
                        audioRouter = null;
                        audioRenderer.release();
                        audioRenderer = null;
                        videoProducer.release();
                        videoProducer = null;
                    }
                    releaseMedia();
                    // The recents entry is written once per session, on the transition into
                    // TERMINATED, after the media has been released.
                    addToRecents();
                    break;
            }

            // Listeners are notified after the side effects above, so they already see the media
            // started or released.
            super.notifyStateChanged(this);
        }

    }

    public void setMicMuted(boolean on) {
        if (audioRouter != null) {
            audioRouter.setMuted(on);
        }
    }

    public boolean isMicMuted() {
        return audioRouter != null && audioRouter.isMuted();
    }

    /**
     * The producer is released only on an on-to-off change. The native videoOn call is made only
     * when the flag actually changes. For example, off to on calls videoOn(true) but releases
     * nothing; on to on does neither.
     */
    public void setVideoOn(boolean on) {
        if (videoProducer != null) {
            if (videoOn && !on) {
                videoProducer.release();
            }
        }

        if (videoOn != on) {
            ZangiWrapper.videoOn(on);
        }
        videoOn = on;
    }

    public boolean sendDtmf(String dtmf) {
        return wrapper.sendDtmf(dtmf);
    }

    /**
     * Parses the JSON text into a CallInfo with Jackson. When parsing fails, the error is logged
     * and callInfo keeps its previous value, which is null if it was never set, so isVoipCall then
     * returns false.
     */
    public void setCallInfo(String info) {
        ObjectMapper mapper = new ObjectMapper();
        Logger.debug(TAG, "SETTING CALLINFO!!!!!" + info);
        try {
            callInfo = mapper.readValue(info, new TypeReference<CallInfo>() {
            });
        } catch (IOException e) {
            Logger.debug(TAG, "CALL INFO FAIL!!!!!" + info);
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public void setSpeakerOn(boolean on) {
        if (audioRouter != null) {
            // Off is asked while the speakerphone is still on, so the route falls back to the
            // wired headset or the earpiece.
            audioRouter.routeAudio((on ? MediaRoutingType.ROUTING_SPEAKER
                    : ZangiApplication.getAudioManager().isWiredHeadsetOn() ? MediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED
                    : MediaRoutingType.ROUTING_EARPIECE).getValue());
        }
    }

    /**
     * Casts to SessionInfo, so any other argument throws ClassCastException. The ordering comes
     * entirely from compareWith.
     */
    @Override
    public int compareTo(Object another) {
        SessionInfo info = (SessionInfo) another;
        return compareWith(info);
    }

    /**
     * Each of the two objects is paused only if it exists. The renderer and the producer are not
     * affected.
     */
    public void setConsumersPaused(boolean paused) {
        if (audioRouter != null) {
            audioRouter.setPaused(paused);
        }
        if (audioConsumer != null) {
            audioConsumer.setPaused(paused);
        }
    }

    /**
     * Marks the session as a fake call before the thread starts, so a startCall made right after
     * already sees the flag. Only the audio codec list is sent, with orientation 0.
     */
    public void startFakeCall() {
        this.fakeCall = true;
        final String TAG_THREAD = "startFakeCallThread";
        Thread thread = new Thread(TAG_THREAD) {
            @Override
            public void run() {
                MapEntry<String, String> codecSettings = buildCodecSettings();
                int networkType = NetworkUtils.getNetworkType().equals(NetworkUtils.NetworkType.TBIReachableVia2G) ? 1 : 0;
                wrapper.startFakeCall(getPhoneNumber(), codecSettings.getKey(), networkType, 0);
            }
        };
        thread.start();
    }

    /**
     * Uses Android's AudioManager modes: MODE_IN_COMMUNICATION for a call in progress, MODE_NORMAL
     * otherwise. Entering IN_CALL calls this with true.
     */
    public void setAudioMode(boolean inCall) {
        AudioManager mAudioManager = ZangiApplication.getAudioManager();
        if (inCall) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Pushes the current codec lists to the wrapper without starting a call. The lists depend on
     * the network type at the moment of the call.
     */
    public void registerCall() {
        MapEntry<String, String> codecSettings = buildCodecSettings();
        wrapper.setCodecs(codecSettings.getKey(), codecSettings.getValue());
    }


    public void setAudioEnabled(boolean enabled) {
        if (audioRouter != null) {
            audioRouter.setMuted(enabled);
        }
    }

    protected CallWrapperBase getWrapper() {
        return wrapper;
    }

    public void setWrapperMuted(boolean on) {
        wrapper.setMuted(on);
    }

    @Override
    public ZangiRecentItem getRecentCall() {
        return recentCall;
    }

    public void setLocalHold(boolean localHold) {
        this.localHold = localHold;
    }

    public void setVideoSwitched(boolean videoSwitched) {
        this.videoSwitched = videoSwitched;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isVideoSending() {
        return videoProducer != null && videoProducer.isSending();
    }

    @Override
    public boolean isActive() {
        return state != State.TERMINATED;
    }

    /**
     * Clears the video flag without the native videoOn call. It releases the renderer and the
     * producer but keeps their references, and setState(TERMINATED) later releases them again and
     * clears them.
     */
    public void releaseCall() {
        videoOn = false;
        if (audioRenderer != null) {
            audioRenderer.release();
        }
        if (videoProducer != null) {
            videoProducer.release();
        }
    }

    public long getDuration() {
        return recentCall.getDuration();
    }

    /**
     * A terminated connection gives false without asking the wrapper. Otherwise the wrapper checks
     * the connection against freshly built codec lists.
     */
    public boolean isConnectionAlive() {
        if (getConnectionState() == SessionInfo.Status.TERMINATED) {
            return false;
        } else {
            MapEntry<String, String> codecSettings = buildCodecSettings();
            return wrapper.checkConnection(codecSettings.getKey(), codecSettings.getValue());
        }
    }

    /**
     * Chooses the native action from the state: a terminated call is closed, a call offered to us
     * and still INCOMING is rejected, and any other call is hung up with its state passed along.
     */
    public boolean hangUp() {
        synchronized (this) {
            Logger.debug(TAG, "PING-PONG !!!!!Hang Up " + wrapper);
            boolean res;
            if (state.equals(State.TERMINATED)) {
                res = wrapper.closeCall();
                Logger.debug(TAG, "PING-PONG Hangup closeCall Session Id = " + wrapper.getSessionId());
            } else if (state.equals(State.INCOMING) && !super.isOutgoing()) {
                Logger.debug(TAG, "PING-PONG !!!!!Hang Up REJECT" + wrapper);
                res = wrapper.rejectCall();
            } else {
                Logger.debug(TAG, "PING-PONG !!!!!Hang Up hangup" + wrapper);
                res = wrapper.hangUp(state);
            }
            // Wakes any thread waiting on this session's monitor once the native call has
            // returned. The other hang-up, fail, accept and close methods do the same.
            notifyAll();
            return res;
        }
    }

    /**
     * Hands the fake call to the native layer together with the current state, under the same
     * monitor as hangUp.
     */
    public boolean hangUpFakeCall() {
        synchronized (this) {
            Logger.debug(TAG, "PING-PONG !!!!!hangUpFakeCall " + wrapper);
            boolean res = wrapper.hangUpFake(state);
            notifyAll();
            return res;
        }
    }

    /**
     * Passes the current state to the wrapper's answering hang-up, under the same monitor as
     * hangUp.
     */
    public boolean hangUpAnsweringCall() {
        synchronized (this) {
            Logger.debug(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + wrapper);
            boolean res = wrapper.hangUpAnswering(state);
            notifyAll();
            return res;
        }
    }

    /**
     * Passes the current state to the wrapper's busy hang-up, under the same monitor as hangUp.
     */
    public boolean hangUpBusyCall() {
        synchronized (this) {
            Logger.debug(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + wrapper);
            boolean res = wrapper.hangUpBusy(state);
            notifyAll();
            return res;
        }
    }

    /**
     * Also run by both suicide tasks. A terminated call is just closed; in any other state the
     * wrapper fails the call with the state and the direction.
     */
    public boolean failCall() {
        synchronized (this) {
            Logger.debug(TAG, "!!!!!FAIL " + wrapper);
            boolean res;
            if (state.equals(State.TERMINATED)) {
                res = wrapper.closeCall();
            } else if (state.equals(State.INCOMING) && !super.isOutgoing()) {
                res = wrapper.failCall(state, super.isOutgoing());
            } else {
                res = wrapper.failCall(state, super.isOutgoing());
            }
            notifyAll();
            return res;
        }
    }

    // Answers an incoming call, with the camera on for a video answer.
    public boolean acceptCall(boolean video) {
        synchronized (this) {
            // The short-circuit means the wrapper is never asked outside INCOMING, and the method
            // then returns false.
            boolean res = state.equals(State.INCOMING) && wrapper.acceptCall(video);
            notifyAll();
            return res;
        }
    }

    /**
     * Closes through the wrapper whatever the state is.
     */
    public boolean closeCall() {
        synchronized (this) {
            boolean res = wrapper.closeCall();
            notifyAll();
            return res;
        }
    }

    /**
     * Acts only on an active session that is not held yet, and otherwise returns false without
     * calling the wrapper. The held flag is set before the media is paused, and the result comes
     * from the wrapper's hold.
     */
    public boolean holdCall() {
        boolean res = false;
        if (isActive() && !isHeld()) {
            setHeld(true);
            if (audioRouter != null) {
                // The router and the producer both receive whether video is enabled or requested.
                // resumeCall and the remote variants pass the same expression.
                audioRouter.setHold(videoEnabled || videoRequested);
            }
            if (videoProducer != null) {
                Logger.debug(TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(videoEnabled || videoRequested);
            }
            if (audioConsumer != null) {
                audioConsumer.pause();
            }
            res = wrapper.hold();
        }
        return res;
    }

    /**
     * Mirrors holdCall's media steps for a hold started by the peer. It has no active or held
     * guard and sends nothing to the wrapper.
     */
    public void remoteHold() {
        setRemoteHeld(true);
        if (audioRouter != null) {
            audioRouter.setHold(videoEnabled || videoRequested);
        }
        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(videoEnabled || videoRequested);
        }
        if (audioConsumer != null) {
            audioConsumer.pause();
        }
    }

    /**
     * Only a held, active session is resumed. Audio capture resumes only when video is neither
     * enabled nor requested, while the wrapper's resume is called either way.
     */
    public boolean resumeCall() {
        boolean res = false;
        if (isActive() && isHeld()) {
            setHeld(false);
            if (audioRouter != null) {
                audioRouter.setHold(videoEnabled || videoRequested);
            }
            if (videoProducer != null) {
                Logger.debug(TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(videoEnabled || videoRequested);
            }
            if (audioConsumer != null && !videoEnabled && !videoRequested) {
                audioConsumer.resume();
            }
            res = wrapper.resume();
        }
        return res;
    }

    /**
     * Mirrors resumeCall's media steps for the peer's unhold, with no guard and no wrapper call.
     */
    public void remoteUnHold() {
        setRemoteHeld(false);
        if (audioRouter != null) {
            audioRouter.setHold(videoEnabled || videoRequested);
        }
        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(videoEnabled || videoRequested);
        }
        if (audioConsumer != null && !videoEnabled && !videoRequested) {
            audioConsumer.resume();
        }
    }

    // The ended call goes into the recents: outgoing, or incoming when it was talked, else missed.
    private void addToRecents() {
        // For example, an incoming call that never reached CONNECTED is saved as MISSED with no
        // end time. An outgoing call is OUTGOING whether or not it connected.
        boolean talked = connectionState == SessionInfo.Status.CONNECTED;
        recentCall.setNumber(getPhoneNumber());
        recentCall.setCallType(isOutgoing() ? RecentCallType.OUTGOING : talked ? RecentCallType.INCOMING : RecentCallType.MISSED);
        // Without a connection the end time stays unset, so the stored duration rests on the start
        // time alone.
        if (talked) {
            recentCall.setEndTime(System.currentTimeMillis());
        }
        RecentCallService.getInstance().addRecentCall(recentCall, true);
    }

    public boolean isMicActive() {
        return audioRouter != null && audioRouter.isMuted();
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    // A call out to a phone line: the core's call info says the callee is off the network.
    public boolean isVoipCall() {
        return callInfo != null && !callInfo.isInternal();
    }

    public void setVideoSending(boolean sending) {
        if (videoProducer != null) {
            videoProducer.setEnabled(sending);
        }
    }

    // The peer as the number was typed; shown where no contact has the number.
    public String getDisplayName() {
        return displayName;
    }

    /**
     * False for both null and the empty string, so an empty name set through setDisplayNumber
     * counts as having no name.
     */
    public boolean hasDisplayName() {
        return displayName != null && displayName.length() > 0;
    }

    /**
     * Despite its name, this sets the value that getDisplayName returns.
     */
    public void setDisplayNumber(String displayName) {
        this.displayName = displayName;
    }
}
