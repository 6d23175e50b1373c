/*
 * Handles push messages from Google Cloud Messaging. A push is dropped unless its "token" extra
 * matches the stored registration id. After that, error and deleted-message notices are skipped,
 * and pushes are handled only once the stored "isRegistred" flag is true; MainZangiActivity sets
 * that flag on a successful registration. The status extra picks the action. Call and Message
 * pushes start the engine services if needed and connect signalling. NewUser marks a contact and
 * shows a join notice, and Missed shows a missed-call notice built from the push fields.
 */
package com.zalrebex.wizzy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    static final String TAG = GcmBroadcastReceiver.class.getCanonicalName();
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "PING-PONG onReceive  intent = " + intent);

        // One shared engine instance; it is cast to NotificationEngine further down to reach its
        // notification methods.
        EngineManager engine = NotificationEngine.getInstance();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;

        String deviceToken = intent.getStringExtra("token");
        String messageType = gcm.getMessageType(intent);
        Logger.debug(TAG, "!!!!!GCM message type =" +messageType);

        // The match ignores case. Because the stored default is null and equalsIgnoreCase(null) is
        // false, every push is rejected until a registration id has been saved. A rejected push
        // returns before the result code is set.
        if (deviceToken == null || !deviceToken.equalsIgnoreCase(engine.getSettings().getString(Constants.GCM_REG_ID, null))) {
            Logger.warn(TAG, "!!!!!Invalid Device Token old " + engine.getSettings().getString(Constants.GCM_REG_ID, null));
            Logger.warn(TAG, "!!!!!Invalid Device Token new " + deviceToken);
            return;
        }

        // The types are compared as plain strings; a null message type fails both checks and so
        // goes on to be handled.
        if (!"send_error".equals(messageType) && !"deleted_messages".equals(messageType)
                && engine.getSettings().getBoolean("isRegistred",false)) {
            Logger.debug(TAG, "!!!!!GCM message status= " + intent.getStringExtra("status_zangi"));
            if ("Call".equalsIgnoreCase(intent.getStringExtra("status_zangi"))) {

                // The background service is started only if it is not already running, so repeated
                // call pushes do not start it again.
                if (!NativeService.isRunning()) {
                    Intent intent1 = new Intent(ZangiApplication.getContext(), NativeService.class);
                    ZangiApplication.getContext().startService(intent1);
                }

                Logger.debug(TAG,String.format("Engine started = %b,  Signaling registered =%b", engine.isStarted(), engine.getSignalingService().isRegistered()));

                // Core services start before data services here and in the Message branch; a
                // running engine skips both and just connects.
                if (!engine.isStarted()) {
                    engine.startCoreServices();
                    engine.startDataServices();
                }
                // Signalling connects on every call push, even when the engine was already
                // started.
                engine.getSignalingService().connect();

            } else if ("Message".equalsIgnoreCase(intent.getStringExtra("status_zangi"))) {

                if (!engine.isStarted()) {
                    engine.startCoreServices();
                    engine.startDataServices();
                }

                engine.getSignalingService().connect();

            } else if ("NewUser".equalsIgnoreCase(intent.getStringExtra("status_zangi"))) {

                // The contact is updated once for each stored number equal to from_zangi, which
                // comes without the leading "+" of the E.164 form. The join notification appears
                // only if a contact matched.
                String ms = intent.getStringExtra("contact_name") + " " + context.getString(R.string.just_joined_to);
                // The number comes without the leading "+" and is looked up as is; the "+" is
                // added only when comparing stored E.164 numbers.
                String num = intent.getStringExtra("from_zangi");
                Logger.debug(TAG, "!!!!!Joined number=" +num);
                ZangiContact existContact = engine.getContactService().getContactByNumber(num);
                if (existContact != null && num != null) {
                    for (ZangiNumber number : existContact.getNumbers()) {
                        if (("+" + num).equals(number.getE164Number())) {
                            number.setZangi(true);
                            engine.getRegistrationService().updateContact(existContact, true);
                        }
                    }
                }
                if (existContact != null) {
                    ((NotificationEngine) engine).showContactNotification(R.drawable.join_icon_notification, ms, existContact);
                }
            } else if ("Missed".equalsIgnoreCase(intent.getStringExtra("status_zangi"))) {
                String message = intent.getStringExtra("message_zangi");
                String fromZangi = intent.getStringExtra("from_zangi");
                String contact_name = intent.getStringExtra("contact_name");
                String alias_zangi = intent.getStringExtra("alias_zangi");

                // The missed call is shown as a notification only; from the code shown here it is
                // not stored anywhere.
                RecentCall recent = new RecentCall();
                recent.setMessage(message);
                recent.setContactName(contact_name);
                // The "+" is added so the number has the same E.164 form that the NewUser branch
                // compares against.
                recent.setNumber("+" + fromZangi);
                recent.setAlias(alias_zangi);
                ((NotificationEngine) engine).showRecentNotification(R.drawable.missed_icn_notification, recent);
            }

            // Logs every extra of each handled push, whatever its status value.
            Logger.warn(TAG, intent.getExtras().toString());
        }
        Logger.debug(TAG, "PING-PONG onReceive END  intent = " + intent);
        Logger.debug(TAG, "PUSH INTENT EXTRAS = " + intent.getExtras());
        // Reached by every push that passes the token check, including ones skipped for their type
        // or a cleared registered flag.
        setResultCode(Activity.RESULT_OK);
    }
}
