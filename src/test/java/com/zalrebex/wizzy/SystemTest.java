/*
 * Delivers to the app the broadcasts, alarms, notification taps and telephony changes Android
 * would send, and checks how its receivers and services react. Each test makes a fresh AppDriver;
 * most reach the home screen through SignedIn.home before acting. Helpers build the inputs: push
 * makes a push intent carrying the stored or a wrong token, smsPdu and receiveSms make a raw
 * incoming SMS, gsm changes the phone line's state, and tap sends a posted notification's content
 * intent. Checks read the shadow notification manager, the shadow alarm manager, the sent
 * broadcasts, the engine's services and the top activity.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import com.zalrebex.standin.server.ServerState;
import com.zalrebex.wizzy.alarm.AlarmReceiver;
import com.zalrebex.wizzy.alarm.SchedulingService;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.call.InCallScreen;
import com.zalrebex.wizzy.screens.call.IncomingCallFragment;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.verify.FirstLoginVerifyFragment;
import com.zalrebex.wizzy.screens.verify.JoinZangiFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.text.GcmRegistrar;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.EngineTest;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.wrapper.CallWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

/** Push, keep-alive and network receivers, with the broadcasts and alarms Android would deliver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SystemTest {
    // Created in start for every test; start does not launch it, so each test launches or signs in
    // itself.
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification with the given id: its content intent is sent, as the status bar does. */
    private void tap(int id) throws Exception {
        app.settle(100);
        app.waitFor("notification " + id, () -> shadowOf(notifications()).getNotification(id) != null);
        shadowOf(notifications()).getNotification(id).contentIntent.send();
    }

    private static String storedPushId() {
        // Null until a push registration id has been stored.
        return NotificationEngine.getInstance2().getPreferences().getString(Constants.GCM_REG_ID, null);
    }

    @Test
    public void pushRegistrationPostsTheIdToTheServer() throws Exception {
        // a registration the server refuses (no one signed in yet) is made again after the sign-in
        GcmRegistrar.registerInBackground(RuntimeEnvironment.getApplication());
        // An expiration time of -1 marks the refused registration.
        app.waitFor("refused registration", () -> NotificationEngine.getInstance2().getPreferences().getLong(Constants.GCM_REG_EXPIRATION_TIME, 0L) == -1L);
        // Returns the user's full number, used to look up the push id the server holds.
        String me = SignedIn.home(app, "77100301");
        app.waitFor("push id on the server", () -> storedPushId() != null && storedPushId().equals(ServerState.pushId(app.server, me)));
    }

    // A push intent aimed at this package; status_zangi picks the kind of push, and the sender
    // defaults to Ani at 77100312. Callers may putExtra again to replace the sender.
    private Intent push(String token, String status) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("token", token).putExtra("status_zangi", status)
                .putExtra("from_zangi", SignedIn.ZIP + "77100312").putExtra("contact_name", "Ani");
    }

    @Test
    public void missedCallPushWithTheStoredTokenNotifiesAndAWrongTokenIsIgnored() throws Exception {
        SignedIn.home(app, "77100311");
        app.waitFor("push id", () -> storedPushId() != null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A token differing from the stored one must not post the missed-call notification.
        RuntimeEnvironment.getApplication().sendBroadcast(push("wrong", "Missed"));
        app.settle(300);
        assertNull(shadowOf(notifications).getNotification(19833899));
        RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), "Missed"));
        app.waitFor("missed-call notification", () -> shadowOf(notifications).getNotification(19833899) != null);
    }

    @Test
    public void keepAliveAlarmStartsTheSchedulingServiceAndRearms() throws Exception {
        SignedIn.home(app, "77100321");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Cleared so the next started service found below is the one this broadcast starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class));
        app.settle(200);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), service.getComponent().getClassName());
        // Runs the service's work synchronously in the test, since Robolectric does not run
        // started services by itself.
        org.robolectric.Robolectric.buildIntentService(SchedulingService.class, service).create().handleIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm is armed again with one of two repeat intervals: 600000 ms (10 minutes) or
        // 50000 ms (50 seconds).
        assertTrue(alarm.interval == 600000 || alarm.interval == 50000);
        assertTrue(NotificationEngine.getInstance2().getMessagingService().isConnected());
    }

    @Test
    public void networkChangeSendsTheHeartbeats() throws Exception {
        // Sent without signing in; the app only needs to be installed for its receiver to run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        app.settle(100);
        // Lets three seconds of delayed main-looper work run, so heartbeats sent after a delay are
        // counted too.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        boolean heartbeat = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            heartbeat |= "com.google.android.intent.action.GTALK_HEARTBEAT".equals(sent.getAction());
        }
        assertTrue(heartbeat);
    }

    @Test
    public void messageAndCallPushesStartTheEngineAndNewUserPushMarksTheContactAndNotifies() throws Exception {
        // The contacts provider is installed before sign-in so the app reads contacts from it.
        EngineTest.PhoneContacts phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        SignedIn.home(app, "77100331");
        app.waitFor("push id", () -> storedPushId() != null);
        EngineManager engine = NotificationEngine.getInstance2();
        // Each kind of push must start a stopped engine and bring its messaging service back
        // online.
        for (String status : new String[]{"Message", "Call"}) {
            engine.stop();
            assertFalse(engine.isStarted());
            RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), status));
            app.waitFor(status + ": engine started and connected", () -> engine.isStarted() && engine.getMessagingService().isConnected());
        }

        // Bob's number is that of the NewUser push below, in + form.
        phone.addContact(5, "Bob", "+" + SignedIn.ZIP + "77100332");
        app.waitFor("Bob stored", () -> engine.getRegistrationService().getContactByExtId(5L) != null);
        // Replaces the default sender so the push names Bob.
        RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), "NewUser")
                .putExtra("from_zangi", SignedIn.ZIP + "77100332").putExtra("contact_name", "Bob"));
        app.waitFor("contact-joined notification", () -> shadowOf(notifications()).getNotification(19833897) != null);
        // The push also flags Bob's first number as an app user.
        assertTrue(engine.getRegistrationService().getContactByExtId(5L).getNumbers().get(0).isZangi());
    }

    /** An SMS-DELIVER PDU from the number with the body in UCS-2, as the radio hands it to Android. */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd count of digits is padded with F so they pair up.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low digit first: "37491000000" becomes pairs 37, 49, 10, 00,
            // 00, 0F and bytes 0x73, 0x94, 0x01, 0x00, 0x00, 0xF0.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // UCS-2 takes two bytes per character, so "Your code is 4821" gives 34; the length is one
        // byte.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    private static void receiveSms(String body) {
        // Every SMS comes from the same number and in 3gpp format.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("pdus", new Object[]{smsPdu("37491000000", body)}).putExtra("format", "3gpp"));
    }

    @Test
    public void smsNamingTheAppFillsThePinFieldAndOtherSmsDoesNot() throws Exception {
        // A number unknown to the server, so Continue asks for confirmation and then leads to the
        // join screen.
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        app.type(R.id.number_place_holder, "771000341");
        app.click(R.id.button_continue);
        app.waitFor("confirm dialog", () -> app.dialog() != null);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(JoinZangiFragment.class);
        app.type(R.id.join_pin_code, "secret1");
        app.type(R.id.reenter_password, "secret1");
        app.click(R.id.button_join_zangi);
        app.waitForScreen(FirstLoginVerifyFragment.class);

        receiveSms("Your code is 4821");
        app.settle(200);
        // An SMS that does not name the app leaves the PIN field empty.
        assertEquals("", app.text(R.id.verify_pin_number_first_first_login));
        receiveSms("Your Wizzy code is 4821");
        app.waitFor("PIN filled", () -> app.text(R.id.verify_pin_number_first_first_login).equals("4821"));
    }

    @Test
    public void gsmCallHoldsAnAnsweredAppCallAndEndsOneNotYetAnswered() throws Exception {
        SignedIn.home(app, "77100351");
        app.startServices();
        // Granted so the app's receiver may read the phone's call state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        String caller = SignedIn.ZIP + "77100352";
        // The caller is made a user and logged in through the relay before it places the call.
        app.existingUser(caller, "peer");
        app.post(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), "/relay/login", "username=" + caller + "&password=peer");

        CallWrapper.incomingCall(caller, false);
        app.waitForScreen(IncomingCallFragment.class);
        app.click(R.id.view_incoming_call_trying_imageButton_pick_imageview);
        app.waitForScreen(InCallScreen.class);
        CallSession call = CallSession.getActiveSession();
        // A ringing line must put the answered app call on hold.
        gsm(phone, TelephonyManager.CALL_STATE_RINGING);
        app.waitFor("app call held", call::isHeld);
        gsm(phone, TelephonyManager.CALL_STATE_OFFHOOK);
        // Taking the line call keeps the app call held.
        assertTrue(call.isHeld());
        // The line going idle resumes the app call.
        gsm(phone, TelephonyManager.CALL_STATE_IDLE);
        app.waitFor("app call resumed", () -> !call.isHeld());
        app.click(R.id.call_trying_imageButton_hang_image_view);
        app.waitFor("call ended", () -> CallSession.sessionCount() == 0);

        // A second call, this time left unanswered.
        CallWrapper.incomingCall(caller, false);
        app.waitForScreen(IncomingCallFragment.class);
        CallSession unanswered = CallSession.getActiveSession();
        // Ringing on the line ends an app call not yet answered rather than holding it.
        gsm(phone, TelephonyManager.CALL_STATE_RINGING);
        app.waitFor("unanswered app call ended", () -> !unanswered.isActive());
    }

    /** The phone's own line changes state and Android tells the manifest's receiver. */
    private void gsm(TelephonyManager phone, int state) {
        // Sets the shadow's state and number before the broadcast so the receiver reads the new
        // state.
        shadowOf(phone).setCallState(state, "37491000001");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        app.settle(200);
    }

    @Test
    public void notificationTapsOpenTheChatRecentsAndContactInfoAlsoFromAColdStart() throws Exception {
        EngineTest.PhoneContacts phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        String me = SignedIn.home(app, "77100361");
        app.startServices();
        app.waitFor("push id", () -> storedPushId() != null);
        String peer = SignedIn.ZIP + "77100362";
        app.existingUser(peer, "peer");
        // A separate cookie session for the peer, which sends the message as the peer.
        HttpClient peerHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        app.post(peerHttp, "/relay/login", "username=" + peer + "&password=peer");
        // The contact's number matches the peer, so the contact-info screen below shows Ani.
        phone.addContact(7, "Ani", "+" + peer);
        app.waitFor("Ani stored", () -> NotificationEngine.getInstance2().getRegistrationService().getContactByExtId(7L) != null);
        // A text message from the peer to this user, posted through the relay as the peer would
        // send it.
        ZangiMessage message = new ZangiMessage();
        message.setFrom(peer + "@msg.chat.example");
        message.setTo(me + "@msg.chat.example");
        message.setMsg("hi");
        message.setMsgTypeByInt(0);
        message.setTime(System.currentTimeMillis());
        message.setMsgId("msgId" + System.nanoTime());
        app.post(peerHttp, "/relay/send", "username=" + peer + "&op=message&json=" + URLEncoder.encode(message.toJson(), StandardCharsets.UTF_8));
        // The chat notification's id is the hash code of the peer's jid.
        tap((peer + "@msg.chat.example").hashCode());
        app.waitForScreen(ConversationFragment.class);
        // The opened chat is the peer's.
        assertTrue(NotificationEngine.getInstance2().getConfigService().getCurrentChat().getJid().startsWith(peer));

        RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), "Missed"));
        tap(19833899);
        app.waitFor("recents tab", this::recentsShown);

        // All activities are closed so the next tap starts the app cold.
        app.closeAll();
        RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), "Missed"));
        tap(19833899);
        // two rounds of the looper: the trampoline starts, then the splash, which acts a second later
        app.settle(0);
        app.settle(0);
        Activity splash = app.top();
        assertTrue(splash instanceof NavigationManagerSplashActivity);
        app.waitFor("recents tab after the splash", this::recentsShown);
        // done, the splash closes: back from home would otherwise bring it up to open home again
        assertTrue(splash.isFinishing() || splash.isDestroyed());

        // A NewUser push from the peer taps through to that contact's info.
        RuntimeEnvironment.getApplication().sendBroadcast(push(storedPushId(), "NewUser").putExtra("from_zangi", peer));
        tap(19833897);
        app.waitForScreen(ContactInfoFragment.class);
        assertEquals("Ani", app.text(R.id.contact_name));
    }

    private boolean recentsShown() {
        // Recents is tab 1 of the home screen.
        return app.top() instanceof HomeActivity && ((TabHost) app.view(R.id.tabhost)).getCurrentTab() == 1;
    }

    @Test
    public void lowMemoryBroadcastsItsAction() {
        // Called directly, as Android would on low memory.
        RuntimeEnvironment.getApplication().onLowMemory();
        boolean sent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.zalrebex.wizzy.APPLICATION_LOW_MEMORY".equals(intent.getAction());
        }
        assertTrue(sent);
    }
}
