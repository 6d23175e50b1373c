// Stand-in for the native core libzangicore.so: the native handle of one call. No media flows;
// the call raises the events a real peer would, as ACTION_INVITE_EVENT broadcasts: a dialled
// number rings and answers (or is busy, unreachable or out of the caller's credit, as the
// stand-in relay says), and incomingCall brings a call in from a peer.
package com.zalrebex.zangi.core.wrapper;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.media.MediaInfoValidator;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.utils.Logger;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * A dialled call: OUTGOING after 0.2 s, INFO after 0.4 s (the session is given the call's info
 * first), RESULT_CALL after 0.6 s; a number that the relay finds busy or unreachable, or a call-out
 * that the caller's credit does not pay, then gets BUSY, UNAVAILABLE or NOCREDIT after 1 s; any other
 * RINGING after 1.6 s, the peer (or the phone line of a call-out) answers after 4.6 s (CONNECTED) and
 * its audio arrives 0.3 s later (AUDIO). A call-out is a session set audio-only. Hanging up, rejecting
 * or closing raises TERMINATED once and drops the events still to come. Before CONNECTED and
 * TERMINATED the session is brought to that state, as the core does through its calls into Java.
 */
public class CallWrapper implements CallWrapperBase {

    private static final String TAG = CallWrapper.class.getCanonicalName();
    private static final String SESSION_CLASS = "com.zalrebex.zangi.core.signal.CallSession";
    // Each call posts its events to the main looper it was made under.
    private final Handler events = new Handler(Looper.getMainLooper());

    private final String sessionId = UUID.randomUUID().toString();
    private volatile boolean audioOnly;
    private volatile boolean connected;
    private volatile boolean ended;
    private volatile String callInfo;
    private volatile MediaInfoValidator mediaInfo = new MediaInfoValidator(MediaType.Audio);

    /**
     * A peer calls this user: the incoming session is created and INCOMING raised. Returns the
     * session id, or null when no session could be made.
     */
    public static String incomingCall(String caller, boolean video) {
        CallWrapper wrapper = new CallWrapper();
        wrapper.mediaInfo = new MediaInfoValidator(video ? MediaType.AudioVideo : MediaType.Audio);
        Object session = callJava(sessionClass(), "createIncomingSession", wrapper,
                video ? RtmpMediaType.rtmp_media_audiovideo : RtmpMediaType.rtmp_media_audio,
                caller, ZangiWrapper.storedUsername());
        if (session == null) {
            return null;
        }
        wrapper.raise(InviteEventType.INCOMING, 0);
        return wrapper.sessionId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setCodecs(String audioCodecs, String videoCodecs) {
    }

    public boolean startAudioCall(String number, String audioCodecs, String videoCodecs, int net2g, int orientation) {
        return dial(MediaType.Audio, number);
    }

    public boolean startVideoCall(String number, String audioCodecs, String videoCodecs, int net2g, int orientation) {
        return dial(audioOnly ? MediaType.Audio : MediaType.AudioVideo, number);
    }

    /**
     * The pre-dial of a call made before registration has no peer yet, so it raises nothing.
     */
    public boolean startFakeCall(String number, String audioCodecs, int net2g, int orientation) {
        return true;
    }

    // The tones go to the other end through the relay.
    public boolean sendDtmf(String dtmf) {
        if (connected) {
            ZangiWrapper.relayCallEvent("dtmf", "{\"digits\":\"" + dtmf + "\"}");
        }
        return connected;
    }

    public void setMuted(boolean muted) {
    }

    public boolean hold() {
        raise(InviteEventType.LOCAL_HOLD_OK, 0);
        return !ended;
    }

    public boolean resume() {
        raise(InviteEventType.LOCAL_RESUME_OK, 0);
        return !ended;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEchoCanceled() {
        return false;
    }

    public boolean checkConnection(String audioCodecs, String videoCodecs) {
        return !ended;
    }

    public boolean hangUp(Enum<?> state) {
        return end(InviteEventType.TERMINATED);
    }

    public boolean hangUpFake(Enum<?> state) {
        return end(InviteEventType.TERMINATED);
    }

    public boolean hangUpAnswering(Enum<?> state) {
        return end(InviteEventType.TERMINATED);
    }

    public boolean hangUpBusy(Enum<?> state) {
        return end(InviteEventType.TERMINATED);
    }

    /**
     * Answers an incoming call: the call connects and its audio arrives, as after dialling.
     */
    public boolean acceptCall(boolean video) {
        if (ended) {
            return false;
        }
        mediaInfo = new MediaInfoValidator(video ? MediaType.AudioVideo : MediaType.Audio);
        raise(InviteEventType.CONNECTED, 0);
        raise(InviteEventType.AUDIO, 300);
        return true;
    }

    public boolean rejectCall() {
        return end(InviteEventType.TERMINATED);
    }

    public boolean closeCall() {
        return end(InviteEventType.TERMINATED);
    }

    public boolean failCall(Enum<?> state, boolean outgoing) {
        return end(InviteEventType.FAILED);
    }

    // The relay says whether the dialled number is an app user, and whether it is busy, unreachable or
    // out of the caller's credit; otherwise it rings.
    private boolean dial(MediaType mediaType, String number) {
        if (ended) {
            return false;
        }
        JSONObject answer = ZangiWrapper.relayCall("{\"to\":\"" + number + "\",\"out\":" + audioOnly + "}");
        String result = answer == null ? null : answer.optString("result");
        callInfo = "{\"internal\":" + (answer != null && answer.optBoolean("internal"))
                + ",\"callNumber\":\"+" + number.replaceAll("\\D", "") + "\"}";
        mediaInfo = new MediaInfoValidator(mediaType);
        raise(InviteEventType.OUTGOING, 200);
        raise(InviteEventType.INFO, 400);
        raise(InviteEventType.RESULT_CALL, 600);
        if ("BUSY".equals(result) || "UNAVAILABLE".equals(result) || "NOCREDIT".equals(result)) {
            raise(InviteEventType.valueOf(result), 1000);
            return true;
        }
        raise(InviteEventType.RINGING, 1600);
        raise(InviteEventType.CONNECTED, 4600);
        raise(InviteEventType.AUDIO, 4900);
        return true;
    }

    private boolean end(final InviteEventType type) {
        synchronized (this) {
            if (ended) {
                return true;
            }
            ended = true;
            connected = false;
        }
        ZangiWrapper.relayCallEvent("endcall", "{}");
        events.post(new Runnable() {
            @Override
            public void run() {
                if (type == InviteEventType.TERMINATED) {
                    Object session = callJava(sessionClass(), "getSession", sessionId);
                    if (session != null) {
                        callJava(session, "setState", "TERMINATED");
                    }
                }
                broadcast(type);
            }
        });
        return true;
    }

    private void raise(final InviteEventType type, long delayMs) {
        events.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ended) {
                    return;
                }
                if (type == InviteEventType.INFO) {
                    Object session = callJava(sessionClass(), "getSession", sessionId);
                    if (session != null) {
                        callJava(session, "setCallInfo", callInfo);
                    }
                }
                if (type == InviteEventType.CONNECTED) {
                    connected = true;
                    // The talk begins: a call-out is charged from here.
                    ZangiWrapper.relayCallEvent("connected", "{}");
                    Object session = callJava(sessionClass(), "getSession", sessionId);
                    if (session != null) {
                        callJava(session, "startAudio");
                        callJava(session, "setState", "IN_CALL");
                    }
                }
                broadcast(type);
            }
        }, delayMs);
    }

    private void broadcast(InviteEventType type) {
        Intent intent = new Intent("com.zalrebex.wizzy.ACTION_INVITE_EVENT");
        intent.putExtra(ZangiEventArgs.EXTRA_ARGS, new ZangiInviteEventArgs(sessionId, type, mediaInfo, null));
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private static Class<?> sessionClass() {
        try {
            return Class.forName(SESSION_CLASS);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "no call session layer", e);
            return null;
        }
    }

    /**
     * Calls a public Java method by class and name, as the core does through JNI; a target that is
     * a Class means a static method. A String given for an enum parameter names the constant.
     * Returns the result, or null when the call could not be made.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object callJava(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length) {
                continue;
            }
            Object[] values = args.clone();
            for (int i = 0; i < params.length; i++) {
                if (params[i].isEnum() && values[i] instanceof String) {
                    values[i] = Enum.valueOf((Class<Enum>) params[i], (String) values[i]);
                }
            }
            try {
                return method.invoke(target instanceof Class ? null : target, values);
            } catch (Exception e) {
                Logger.error(TAG, "call into Java " + name + " failed", e);
                return null;
            }
        }
        return null;
    }
}
