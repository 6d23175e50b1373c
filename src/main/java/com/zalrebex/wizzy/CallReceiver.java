/*
 * Keeps the app's own call in step with cellular calls. Each broadcast this receiver gets
 * registers one shared listener for phone call-state changes; it does not run the push handling of
 * its parent class. When a cellular call rings or goes off-hook, the listener holds an app call
 * that is already connected and hangs up any other active one. When the phone is idle again, it
 * resumes a held call. With no active app call, ringing or off-hook only sends an app broadcast.
 */
package com.zalrebex.wizzy;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.CallSession;

public class CallReceiver extends GcmBroadcastReceiver {
    /**
     * Static because the static listener reads the live call state through it; it is set on every
     * receive, before the listener is registered.
     */
    private static TelephonyManager telephonyManager;
    private Context mContext;
    private Intent mIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    private static final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Picks the session whose isActive() is true; null entries never match, so a null
            // result means no app call is in progress.
            CallSession active = CallSession.findSession(new Predicate<CallSession>() {
                @Override
                public boolean test(CallSession argument) {
                    if (argument != null) {
                        return argument.isActive();
                    } else {
                        return false;
                    }
                }
            });
            if (active != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // The callback's state is checked again against the manager's current
                        // state, so the held call resumes only if the phone is really idle now.
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            if (active.isHeld()) {
                                active.resumeCall();
                            }
                            // Returns after calling the parent, so the parent call at the end of
                            // the method is not made a second time.
                            super.onCallStateChanged(state, incomingNumber);
                            return;
                        }
                        // falls through when the phone is still busy
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                                telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                            // Only a connected call is put on hold, and only once; a session in
                            // any other state, such as one still being set up, is hung up.
                            if (active.getState() == BaseCallSession.State.IN_CALL) {
                                if (!active.isHeld()) {
                                    active.holdCall();
                                }
                            } else {
                                active.hangUp();
                            }
                        }
                        break;
                }
            } else {
                // Without an app call, an idle state is ignored.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                                telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                            Intent intent = new Intent("com.zalrebex.wizzy.CALL_RECIVER");
                            ZangiMainApplication.getContext().sendBroadcast(intent);
                        }
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
