package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalrebex.standin.server.ServerState;
import com.zalrebex.wizzy.alarm.AlarmReceiver;
import com.zalrebex.wizzy.alarm.SchedulingService;
import com.zalrebex.zangi.core.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push, keep-alive and network receivers, with the broadcasts and alarms Android would deliver. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    private static String storedPushId() {
        return NotificationEngine.getInstance2().getPreferences().getString(Constants.GCM_REG_ID, null);
    }

    @Test
    public void pushRegistrationPostsTheIdToTheServer() throws Exception {
        String me = SignedIn.home(app, "77100301");
        app.waitFor("push id on the server", () -> storedPushId() != null && storedPushId().equals(ServerState.pushId(app.server, me)));
    }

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
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class));
        app.settle(200);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), service.getComponent().getClassName());
        org.robolectric.Robolectric.buildIntentService(SchedulingService.class, service).create().handleIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.interval == 600000 || alarm.interval == 50000);
        assertTrue(NotificationEngine.getInstance2().getMessagingService().isConnected());
    }

    @Test
    public void networkChangeSendsTheHeartbeats() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        app.settle(100);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        boolean heartbeat = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            heartbeat |= "com.google.android.intent.action.GTALK_HEARTBEAT".equals(sent.getAction());
        }
        assertTrue(heartbeat);
    }
}
