/*
 * Activity that hosts a QuickChatFragment and can start outgoing calls. The constructor starts the
 * engine's core and data services and caches the messaging service, preferences and navigator.
 * makeCall(String) checks the connection, the number, normalization, the user's own number and any
 * existing session, showing a toast for each failure. It then creates a session through
 * makeCall(messageId, number, fake), which hands the session id to the navigator through the
 * private makeCall(session). onNewIntent looks up the last message for the destination named in
 * the intent and appends it to the fragment. showCustomAlert keeps at most one of its toasts on
 * screen.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.signal.CallSession;

public class QuickChatActivity extends FragmentActivity {


    private static String TAG = QuickChatActivity.class.getCanonicalName();
    /**
     * Field initializers run before the constructor body, so mEngine is already set when the
     * constructor starts the services.
     */
    private final NotificationEngine mEngine = (NotificationEngine) NotificationEngine.getInstance2();
    private QuickChatFragment zangiMessageDialog;
    /**
     * The toast is static, so an alert from any instance cancels the one shown by another.
     */
    private static Toast toast;
    private final AppSettings mSignalingService;
    private final Preferences mConfigurationService;
    private final ActivityNavigator mScreenService;

    public QuickChatActivity() {
        // The services are started before the getters below read from the engine.
        this.mEngine.startCoreServices();
        this.mEngine.startDataServices();
        mSignalingService = mEngine.getMessagingService();
        mConfigurationService = mEngine.getAudioEngine();
        mScreenService = mEngine.getCallStateHelper();
    }

    /**
     * Puts the session id both into the shared MainZangiActivity arguments and into a bundle, then
     * passes that bundle to the navigator. It returns true on every path.
     */
    private boolean makeCall(final CallSession session) {
        MainZangiActivity.getArguments().putString("com.zalrebex.wizzy.AV_SESSION_ID", session.getId());
        synchronized (CallSession.LOCK) {
            NotificationEngine engine = (NotificationEngine) NotificationEngine.getInstance2();
            MainZangiActivity.getArguments().putInt(AppConstants.CALL_FROM_KEY, 1);
            final Intent iii = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.zalrebex.wizzy.AV_SESSION_ID", session.getId());
            iii.putExtras(bundle);
            mScreenService.handleBundle(bundle);
            return true;
        }
    }

    /**
     * Creates a fake or outgoing audio-video session with the engine's power value. It returns
     * null when any session already exists.
     */
    public CallSession makeCall(final String messageId, String number, boolean fake) {
        CallSession callSession = null;
        Logger.d(TAG, "!!!!!Calling to " + number);
        synchronized (CallSession.LOCK) {
            // The session count is checked and the new session is created under the same lock, so
            // two callers cannot both pass the check.
            if (CallSession.sessionCount() > 0) {
                return null;
            }
            final long power = NotificationEngine.getInstance2().getMessagingService().getPower();
            if (fake) {
                // A fake session is created with the number converted by
                // BitmapUtils.toSessionNumber, while a real session uses the number as given.
                callSession = CallSession.createFakeSession(BitmapUtils.toSessionNumber(number), power);
            } else {
                callSession = CallSession.createOutgoingSession(MediaType.AudioVideo, number,
                        power);
            }
        }
        if (callSession != null) {
            // The session keeps the normalized number it was made with; "+" and that number is
            // the number called.
            callSession.setToNumber("+" + number);
            makeCall(callSession);
        }
        return callSession;
    }

    /**
     * Returns true only when a session was created. An empty number returns false with no alert,
     * and every other failure shows a toast before returning false.
     */
    public boolean makeCall(String number) {
        boolean retValue = false;
        if (mSignalingService.isConnected()) {
            if (StringUtils.isEmpty(number)) {
            } else {
                // The zone code stored in preferences, or "" if it is missing, is used to
                // normalize the number, and a null result means the number is invalid.
                final String tempZoneCode = mConfigurationService.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                final String destinationNumber = PhoneNumberUtils.normalizeNumber(number, tempZoneCode);
                if (destinationNumber != null) {
                    final String phoneNumber = mConfigurationService.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                    // A normalized number equal to the value stored under the identity
                    // display-name key is refused as the user's own number.
                    if (destinationNumber.equals(phoneNumber)) {
                        showCustomAlert(R.string.same_number_as_registred);
                    } else {
                        synchronized (CallSession.LOCK) {
                            // This early check exists to show the on-another-call alert. The
                            // called makeCall checks again under the lock and returns null if a
                            // session appeared in between, which leads to the calling alert
                            // instead.
                            if (CallSession.sessionCount() > 0) {
                                showCustomAlert(R.string.is_on_anoter_call);
                                return false;
                            }
                        }
                        // The raw number is passed as messageId and the normalized number as the
                        // number to call, so the session's target is "+" plus the normalized form.
                        CallSession callSession = makeCall(number, destinationNumber, false);
                        if (callSession == null) {
                            showCustomAlert(R.string.calling);
                        } else {
                            retValue = true;
                        }
                    }
                } else {
                    showCustomAlert(R.string.invalid_number);
                }
            }
        } else {
            showCustomAlert(R.string.not_connected_system_error);
        }
        return retValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "!!!!!onCreate");
        setContentView(R.layout.quick_chat_activity);
        // A new fragment is created on each onCreate and tagged with TAG, replacing whatever is in
        // the container.
        zangiMessageDialog = new QuickChatFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.quick_activity_layout, zangiMessageDialog, TAG).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stored quick-chat state is reset to an empty string whenever the activity is
        // destroyed.
        NotificationEngine.getInstance2().getAudioEngine().putString(AppConstants.QUICK_CHAT_STATE,"");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
        // The intent names the destination, and only the newest message for it is appended to the
        // fragment created in onCreate.
        String destionation = intent.getStringExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE");

        ZangiMessage message = NotificationEngine.getInstance2().getRegistrationService().getLastMessage(destionation);
        zangiMessageDialog.addMessage(message);
    }

    public void showCustomAlert(int resId) {
        // The toast uses the application context, so it does not depend on this activity's
        // lifecycle.
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.toast_layout_text);
        tv.setText(resId);
        // Any previous toast is cancelled before a new one is shown, so alerts replace each other
        // instead of queuing.
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

}
