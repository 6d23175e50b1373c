package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrebex.standin.server.StandInServer;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConfigService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's jobs, run on the application the manifest names, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private static final String USER_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD_KEY = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    private final StandInServer server = new StandInServer();
    private EngineManager engine;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wizzy.server", "http://127.0.0.1:" + server.start(0));
        engine = new EngineManager();
        EngineManager.instance = engine;
    }

    @After
    public void tearDown() {
        engine.stop();
        EngineManager.instance = null;
        server.stop();
    }

    @Test
    public void engineStartsBothPhasesAndStops() {
        assertTrue(engine.start3());
        assertTrue(engine.start2());
        assertTrue(engine.isStarted());
        assertTrue(engine.getMessagingService().isEnabled());
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ZangiNativeService.class.getName(), service.getComponent().getClassName());

        assertTrue(engine.stop());
        assertFalse(engine.isStarted());
        assertFalse(engine.getMessagingService().isEnabled());
    }

    @Test
    public void settingsPersist() {
        engine.getAudioEngine().putString(USER_KEY, "37499000001", true);
        engine.getAudioEngine().putBoolean("continue", true, true);
        engine.start3();
        engine.stop();

        assertEquals("37499000001", engine.getSettings().getString(USER_KEY, null));
        assertTrue(engine.getPreferences().getBoolean("continue", false));
    }

    // Registers the number with the server and stores the credentials the native core logs in with.
    private void logIn(String number) throws Exception {
        HttpApiClient api = HttpApiClient.getInstance();
        api.register(number, "secret", "3.6.3");
        api.getVerifyCode(number, "en", false);
        api.setVerifyCode(number, "secret", server.getPin(number), false);
        engine.getAudioEngine().putString(USER_KEY, number, true);
        engine.getAudioEngine().putString(PASSWORD_KEY, "secret", true);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void textMessageIsStoredAndHandedToTheCore() throws Exception {
        logIn("37499000001");
        engine.start3();
        engine.start2();
        engine.getSignalingService().connect();
        waitUntil(() -> engine.getMessagingService().isConnected());
        ConfigService messaging = engine.getConfigService();

        ZangiMessage message = messaging.createTextMessage("37499000002@msg.chat.example", "hello", false);
        ZangiMessage stored = engine.getRegistrationService().getMessage(message.getMsgId());
        assertEquals("hello", stored.getMsg());
        assertEquals("37499000002@msg.chat.example", stored.getChat());
        assertEquals("37499000001", stored.getFrom());

        assertTrue(messaging.sendMessage(message) > 0);
        // The server's receipt comes back through the core and marks the stored message.
        waitUntil(() -> engine.getRegistrationService().getMessage(message.getMsgId()).getMsgStatus()
                == ZangiMessage.STATUS_SERVER_DELIVERED);
    }
}
