/*
 * Exercises the call features end to end. Each test gets a new AppDriver, signs in through the
 * registration screens, then dials, answers or rejects calls while checking screens, CallSession
 * state, recents and the server's records. signIn must run first, because it sets code, the
 * country code that peer, recent and the dialled numbers are built on. Peers are accounts made on
 * the server and logged into its relay from a separate client. Incoming calls are raised with
 * CallWrapper.incomingCall. Call options are picked by index, in the order the first test checks:
 * call, video call, message, call out, call back.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.wizzy.screens.CallActivity;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.call.BusyCallFragment;
import com.zalrebex.wizzy.screens.call.DialerScreen;
import com.zalrebex.wizzy.screens.call.InCallScreen;
import com.zalrebex.wizzy.screens.call.IncomingCallFragment;
import com.zalrebex.wizzy.screens.call.OutgoingCallScreen;
import com.zalrebex.wizzy.screens.call.UnavailableCallScreen;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.CallWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.List;

/** The call jobs, each from the launcher with a signed-in user, through the native core's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class CallsTest {
    private AppDriver app;
    // The country code digits read from the registration screen and set by signIn.
    private String code;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Launches, signs in as an existing user and waits for home. */
    private void signIn(String local, String password) throws Exception {
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        // Waiting until the label starts with "(+" makes sure the cut below finds its delimiters.
        // A label "(+374) ..." gives code "374".
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        code = label.substring(2, label.indexOf(')'));
        // The account is made on the server before the number is typed, which is why the test then
        // waits for the sign-in screen.
        app.existingUser(code + local, password);
        app.type(R.id.number_place_holder, local);
        app.click(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        // The account password goes into the PIN field of the sign-in screen.
        app.type(R.id.pin_code, password);
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
        // A relay login tried before the account was ready is retried after five seconds.
        long end = System.currentTimeMillis() + 45000;
        while (!NotificationEngine.getInstance2().getMessagingService().isConnected() && System.currentTimeMillis() < end) {
            app.settle(200);
        }
        assertTrue("connected", NotificationEngine.getInstance2().getMessagingService().isConnected());
        // Only now do the services the app queued during sign-in actually run.
        app.startServices();
    }

    /** Another user, signed in on another phone and connected to the relay now. */
    private String peer(String local) throws Exception {
        app.existingUser(code + local, "peer" + local);
        // The relay login uses its own client and a form body, with the password "peer" plus the
        // local number that existingUser set.
        app.post(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), "/relay/login",
                "username=" + code + local + "&password=peer" + local);
        return code + local;
    }

    private DialerScreen dialer() {
        TabHost tabs = app.view(R.id.tabhost);
        // The dialer is the fourth tab, index 3.
        tabs.setCurrentTab(3);
        app.settle(100);
        return app.waitForScreen(DialerScreen.class);
    }

    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private void typeOnKeypad(String digits) {
        for (char c : digits.toCharArray()) {
            // Each character must be a digit: '7' minus '0' is 7, which picks button7, and any
            // other character is outside the array.
            app.click(KEYS[c - '0']);
        }
    }

    /** Types the number on the dialer, opens the call options and picks one. */
    private void dial(String local, int option) {
        dialer();
        typeOnKeypad(local);
        // Despite its id, this button opens the call options dialog, which must appear for a
        // non-empty number.
        app.click(R.id.screen_tab_dialer_button_video);
        AlertDialog options = app.dialog();
        assertNotNull(options);
        // The option index follows the dialog's order: 0 is call, 1 is video call and 3 is call
        // out.
        shadowOf(options).clickOnItem(option);
        app.settle(100);
    }

    private CallSession session() {
        return CallSession.getActiveSession();
    }

    private ZangiRecent recent(String number) {
        List<ZangiRecent> recents = RecentCallService.getInstance().getRecents(false);
        for (ZangiRecent recent : recents) {
            // Non-digits are stripped from each recent's number before comparing, so a formatted
            // entry still matches the plain digits. The first match wins, and null means none.
            if (recent.getNumber().replaceAll("\\D", "").equals(number)) {
                return recent;
            }
        }
        return null;
    }

    /** Dials the peer, waits for it to answer and returns the in-call screen's session. */
    private CallSession connectedCall(String local) throws Exception {
        peer(local);
        dial(local, 0);
        app.waitForScreen(OutgoingCallScreen.class);
        // The call passes through three states. The info text reads ringing, the in-call screen
        // appears, and the same text becomes a talk timer such as "00:07" or "01:02:03".
        app.waitFor("ringing", () -> app.text(R.id.view_call_trying_textView_info).equals(app.string(R.string.ringing_txt)));
        app.waitForScreen(InCallScreen.class);
        app.waitFor("talk timer", () -> app.text(R.id.view_call_trying_textView_info).matches("\\d\\d:\\d\\d(:\\d\\d)?"));
        return session();
    }

    @Test
    public void dialerShowsTheTypedNumberAndOffersTheCallOptions() throws Exception {
        signIn("772000001", "secret1");
        dialer();
        app.click(R.id.screen_tab_dialer_button_video);
        // With an empty number, the options button shows no dialog.
        assertNull("an empty number offers nothing", app.dialog());
        assertEquals("", app.text(R.id.screen_tab_dialer_editText_number));

        typeOnKeypad("0981");
        app.click(R.id.button_star);
        // The star is typed and then deleted, so the field reads 0981 again.
        app.click(R.id.screen_tab_dialer_button_del);
        assertEquals("0981", app.text(R.id.screen_tab_dialer_editText_number));

        app.click(R.id.screen_tab_dialer_button_video);
        AlertDialog options = app.dialog();
        ListView list = options.getListView();
        String[] expected = {app.string(R.string.call_from_message), app.string(R.string.video_call),
                app.string(R.string.message_from_message), app.string(R.string.call_out_from_message),
                app.string(R.string.call_back_from_message)};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // Each row is built through the adapter, and its contact_number text is compared with
            // the expected option.
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((android.widget.TextView) row.findViewById(R.id.contact_number)).getText().toString());
        }
    }

    @Test
    public void outgoingAudioCallRingsConnectsHangsUpAndIsInRecents() throws Exception {
        signIn("772000002", "secret2");
        connectedCall("772000012");
        app.click(R.id.call_trying_imageButton_hang_image_view);
        app.waitFor("call screen closed", () -> !(app.top() instanceof CallingFragmentActivity));
        // Hanging up must leave no session and an OUTGOING recent under the full number.
        assertEquals(0, CallSession.sessionCount());
        ZangiRecent recent = recent(code + "772000012");
        assertNotNull(recent);
        assertEquals(RecentCallType.OUTGOING, recent.getCallType());
    }

    @Test
    public void inCallControlsMuteHoldSpeakerAndKeypad() throws Exception {
        signIn("772000003", "secret3");
        CallSession call = connectedCall("772000013");

        // Mute is checked on the session right after each click, while hold is waited for until
        // both isHeld and the on-hold text show.
        app.click(R.id.video_mute_layout_id);
        assertTrue(call.isMicMuted());
        app.click(R.id.video_mute_layout_id);
        assertFalse(call.isMicMuted());

        app.click(R.id.video_hold_layout_id);
        app.waitFor("held", () -> call.isHeld() && app.text(R.id.view_call_trying_textView_info).equals(app.string(R.string.call_on_hold)));
        app.click(R.id.video_hold_layout_id);
        app.waitFor("resumed", () -> !call.isHeld());

        app.click(R.id.video_speaker_layout_id);
        // The speaker button may show a route chooser. When its speaker entry is shown it is
        // picked, and either way the route must end on the speaker.
        if (app.view(R.id.speaker_layout).isShown()) {
            app.click(R.id.speaker_layout);
        }
        assertTrue(NotificationEngine.getInstance2().getAudioRouteService().isSpeakerRoute());

        app.click(R.id.video_keypad_layout_id);
        typeOnKeypad("42");
        app.click(R.id.button_shape);
        // The peer must hear the keypad tones 4 and 2 plus the one from button_shape, which the
        // server records as "42#".
        app.waitFor("tones heard", () -> app.server.getTonesHeard(code + "772000013").equals("42#"));
    }

    @Test
    public void incomingCallShowsTheCallerAndIsAnsweredOrRejected() throws Exception {
        signIn("772000004", "secret4");
        String caller = peer("772000014");

        // Raises an incoming call from the peer. The same caller rings three times, and each round
        // waits for the calling activity to leave the top before the next one starts.
        CallWrapper.incomingCall(caller, false);
        app.waitForScreen(IncomingCallFragment.class);
        app.waitFor("caller shown", () -> app.text(R.id.incoming_display_name).equals(caller));
        app.click(R.id.view_incoming_call_trying_imageButton_pick_imageview);
        app.waitForScreen(InCallScreen.class);
        app.click(R.id.call_trying_imageButton_hang_image_view);
        app.waitFor("closed", () -> !(app.top() instanceof CallingFragmentActivity));

        CallWrapper.incomingCall(caller, false);
        app.waitForScreen(IncomingCallFragment.class);
        // Rejecting the call records it as MISSED in recents.
        app.click(R.id.view_incoming_call_trying_imageButton_hang_imageview);
        app.waitFor("closed", () -> !(app.top() instanceof CallingFragmentActivity));
        assertEquals(RecentCallType.MISSED, recent(caller).getCallType());

        CallWrapper.incomingCall(caller, false);
        app.waitForScreen(IncomingCallFragment.class);
        // Answering with a chat opens the conversation and leaves no call session.
        app.click(R.id.chat_image_layout_incoming_imageview);
        app.waitForScreen(ConversationFragment.class);
        assertEquals(0, CallSession.sessionCount());
    }

    @Test
    public void videoCallOpensTheVideoScreenWhoseButtonsToggleTheSession() throws Exception {
        signIn("772000005", "secret5");
        peer("772000015");
        dial("772000015", 1);
        app.waitForScreen(VideoCallScreen.class);
        CallSession call = session();
        // Option 1 starts a video call. The camera button turns video off, and the microphone
        // button flips mute from whatever state it had.
        assertTrue(call.isVideoOn());

        app.click(R.id.choose_camera_button);
        assertFalse(call.isVideoOn());
        boolean muted = call.isMicMuted();
        app.click(R.id.microphone_button);
        assertEquals(!muted, call.isMicMuted());
    }

    @Test
    public void busyAndUnreachableNumbersShowTheirScreens() throws Exception {
        signIn("772000006", "secret6");
        String busy = peer("772000016");
        String other = peer("772000026");
        HttpClient http = HttpClient.newHttpClient();
        // The busy peer reports a call to the other peer through the relay, and dialling it is
        // then expected to show the busy screen. This client needs no cookies because the form
        // names the user.
        app.post(http, "/relay/send", "username=" + busy + "&op=call&json=" + Uri.encode("{\"to\":\"" + other + "\"}"));

        dial("772000016", 0);
        app.waitForScreen(BusyCallFragment.class);
        assertTrue(app.text(R.id.dial_display_number).replaceAll("\\D", "").endsWith("772000016"));
        CallSession first = session();
        app.click(R.id.retry_keypad_button_image);
        // Retry must create a new session object, and the peer is still busy.
        app.waitFor("dialled again", () -> session() != null && session() != first);
        app.waitForScreen(BusyCallFragment.class);
        app.click(R.id.vie1w_call_trying_imageButton_hang);
        app.waitFor("closed", () -> !(app.top() instanceof CallingFragmentActivity));

        // A number with no account on the server ends on the unavailable screen, whose chat button
        // opens a conversation.
        dial("772000099", 0);
        app.waitForScreen(UnavailableCallScreen.class);
        app.waitFor("unreachable", () -> app.text(R.id.view_call_trying_textView_info).equals(app.string(R.string.user_unavvailable_text)));
        app.click(R.id.chat_image_view);
        app.waitForScreen(ConversationFragment.class);
    }

    @Test
    public void callOutToAPhoneLineNeedsCreditThenConnectsAndIsCharged() throws Exception {
        signIn("772000008", "secret");
        // Option 3 is a call out to a phone line. With no credit, it stops at a dialog titled
        // titel_not_zangi_number whose view text is send_invitation.
        dial("55534898", 3);
        app.waitForScreen(OutgoingCallScreen.class);
        app.waitFor("no-credit dialog", () -> app.dialog() != null
                && app.string(R.string.titel_not_zangi_number).equals(String.valueOf(shadowOf(app.dialog()).getTitle())));
        assertEquals(app.string(R.string.send_invitation), ((TextView) shadowOf(app.dialog()).getView()).getText().toString());
        app.answer(app.dialog(), AlertDialog.BUTTON_POSITIVE);
        app.waitFor("closed", () -> !(app.top() instanceof CallingFragmentActivity));

        // A card charge gives credit, and the balance read afterwards is the baseline that the
        // call's charge is checked against.
        SignedIn.server(app, code + "772000008", "/appServices/v2/chargingCard", "card=PROMO-100500");
        double credit = SignedIn.server(app, code + "772000008", "/appServices/v2/getuserbalance", "").get("balance").asDouble();
        // a call-out leaves its number on the dialer
        app.type(R.id.screen_tab_dialer_editText_number, "");
        // Dialled as an app call, the line has no account and ends unavailable. The keypad button
        // on that screen leads to an outgoing call that rings, connects and is later charged.
        dial("55534899", 0);
        app.waitForScreen(UnavailableCallScreen.class);
        app.waitFor("unreachable", () -> app.text(R.id.view_call_trying_textView_info).equals(app.string(R.string.user_unavvailable_text)));
        app.click(R.id.unavailable_keypad_button_image);
        app.waitForScreen(OutgoingCallScreen.class);
        app.waitFor("ringing", () -> app.text(R.id.view_call_trying_textView_info).equals(app.string(R.string.ringing_txt)));
        app.waitForScreen(InCallScreen.class);
        app.waitFor("talk timer", () -> app.text(R.id.view_call_trying_textView_info).matches("\\d\\d:\\d\\d(:\\d\\d)?"));
        app.click(R.id.call_trying_imageButton_hang_image_view);
        app.waitFor("call screen closed", () -> !(app.top() instanceof CallingFragmentActivity));
        // The charge may arrive after the screen closes, so the balance is polled until it drops
        // below the credit read earlier.
        app.waitFor("charged", () -> {
            try {
                return SignedIn.server(app, code + "772000008", "/appServices/v2/getuserbalance", "").get("balance").asDouble() < credit;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void telLinkOpensCallActivityAndThenPlacesTheCall() throws Exception {
        signIn("772000007", "secret7");
        peer("772000017");
        // The tel URI carries a space as "%20" and a dash, and the dialer must show the number
        // without them.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + code + "772%20000-017"))
                .setClass(RuntimeEnvironment.getApplication(), CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(link);
        app.settle(200);
        // The home screen below comes back to the front once the link's activity is done.
        android.app.Activity home = app.top();
        // The pause and resume go through Instrumentation, so the activity's own lifecycle
        // callbacks run.
        new android.app.Instrumentation().callActivityOnPause(home);
        new android.app.Instrumentation().callActivityOnResume(home);
        app.settle(200);
        app.waitForScreen(DialerScreen.class);
        app.waitFor("number filled in", () -> app.text(R.id.screen_tab_dialer_editText_number).equals(code + "772000017"));
        app.click(R.id.screen_tab_dialer_button_video);
        // Option 0 then places the call, which must reach the in-call screen.
        shadowOf(app.dialog()).clickOnItem(0);
        app.waitForScreen(OutgoingCallScreen.class);
        app.waitForScreen(InCallScreen.class);
    }
}
