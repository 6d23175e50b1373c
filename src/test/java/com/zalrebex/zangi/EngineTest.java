/*
 * Runs EngineManager's two start phases and stop, settings storage, message sending and contact
 * import against a local StandInServer, under the application the manifest names. Each test gets a
 * fresh EngineManager published through the static instance field. The server address reaches the
 * code through the wizzy.server system property, which is set before the engine is built. The
 * messaging tests sign up through HttpApiClient, connect signalling and then poll with waitUntil,
 * which idles the main looper so posted work runs. PhoneContacts plays the phone's contacts
 * provider on an in-memory SQLite database.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.zalrebex.standin.server.StandInServer;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConfigService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's jobs, run on the application the manifest names (ZangiMainApplication), against the
 * stand-in server. NotificationEngine, the engine the app creates, is not in the build until the
 * screens it opens are, so the EngineManager it extends runs the jobs here.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Keys under which logIn and settingsPersist store the username and password; they must match,
     * character for character, the keys the login code reads.
     */
    private static final String USER_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD_KEY = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    /**
     * JUnit makes a new test instance for each test method, so every test gets a server of its
     * own.
     */
    private final StandInServer server = new StandInServer();
    private EngineManager engine;

    @Before
    public void setUp() throws Exception {
        // start(0) binds any free port and returns it; the property is set before the engine is
        // created, so everything the engine builds afterwards sees this server's address.
        System.setProperty("wizzy.server", "http://127.0.0.1:" + server.start(0));
        engine = new EngineManager();
        // Publishing the test's engine as the static instance lets code that looks the engine up
        // find this one.
        EngineManager.instance = engine;
    }

    @After
    public void tearDown() {
        // The engine is stopped and the static instance cleared before the server stops, so the
        // next test starts from a fresh engine and a fresh server.
        engine.stop();
        EngineManager.instance = null;
        server.stop();
    }

    @Test
    public void engineStartsBothPhasesAndStops() {
        // The two phases are started in order, core before data, and each one reports success by
        // returning true.
        assertTrue(engine.startCoreServices());
        assertTrue(engine.startDataServices());
        assertTrue(engine.isStarted());
        assertTrue(engine.getMessagingService().isEnabled());
        // Robolectric records the intents of started services without running them, so the started
        // native service is checked through that record.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ZangiNativeService.class.getName(), service.getComponent().getClassName());

        // After stop, the messaging service is expected to be disabled too, so stop also reaches
        // services started in the data phase.
        assertTrue(engine.stop());
        assertFalse(engine.isStarted());
        assertFalse(engine.getMessagingService().isEnabled());
    }

    @Test
    public void settingsPersist() {
        // Both values are written before the core starts; reading them back through getSettings
        // and getPreferences after a full start and stop shows that they survive the cycle.
        engine.getAudioEngine().putString(USER_KEY, "37499000001", true);
        engine.getAudioEngine().putBoolean("continue", true, true);
        engine.startCoreServices();
        engine.stop();

        assertEquals("37499000001", engine.getSettings().getString(USER_KEY, null));
        assertTrue(engine.getPreferences().getBoolean("continue", false));
    }

    /**
     * The phone's contacts provider as this test fills it: contacts and their data rows in SQLite,
     * answering the columns the provider's contracts name.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * A null path gives an in-memory database; its tables are created in onCreate, which runs
         * when Robolectric sets the provider up.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Tables and columns use ContactsContract names, so the app's projections, selections
            // and sort orders run against them unchanged.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                    + " contact_last_updated_timestamp INTEGER, has_phone_number INTEGER, in_visible_group INTEGER)");
            db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            return true;
        }

        public void addContact(long id, String name, String number) {
            // Each contact row gets has_phone_number and in_visible_group set to 1 and the current
            // time as last-updated, so queries that filter on these columns find it.
            db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, 1, 1)", new Object[]{id, name, System.currentTimeMillis()});
            // Adds a phone row and a name row, keyed by contact_id and told apart by mimetype; the
            // number goes into both data1 and data4, which phone_lookup matches against.
            db.execSQL("INSERT INTO data VALUES (?, ?, ?, '2', NULL, ?)",
                    new Object[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, number});
            db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, NULL, NULL)",
                    new Object[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, name});
            // Notifying the contacts URI tells any observer registered on it about the new
            // contact; the import test waits for the contact to appear after this call.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Photo requests get an empty cursor with the requested columns, so callers see no
            // photo instead of a query on a table that does not exist.
            if (uri.getPathSegments().contains("photo")) {
                return new android.database.MatrixCursor(projection);
            }
            // Every URI not rooted at data, including phone_lookup and contacts/filter, is
            // answered from the contacts table.
            String table = "data".equals(uri.getPathSegments().get(0)) ? "data" : "contacts";
            String order = sortOrder == null ? null : sortOrder.replace(" COLLATE LOCALIZED", "");
            // contacts/filter/<text> (name or number contains it) and phone_lookup/<number> (same digits)
            String key = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
            String match = null;
            String[] keyArgs = null;
            // A plus sign is removed from the stored numbers, and every non-digit is removed from
            // the key, so a lookup of "+1 (234)" becomes 1234 and matches a stored +1234.
            if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
                match = "_id IN (SELECT contact_id FROM data WHERE replace(data4, '+', '') = ? OR replace(data1, '+', '') = ?)";
                String digits = key.replaceAll("[^0-9]", "");
                keyArgs = new String[]{digits, digits};
            } else if (uri.getPathSegments().size() > 2 && "filter".equals(uri.getPathSegments().get(1))) {
                match = "(display_name LIKE ? OR _id IN (SELECT contact_id FROM data WHERE data1 LIKE ?))";
                // Both placeholders get the key wrapped in %, so LIKE matches it anywhere in the
                // display name or in any data1 value.
                keyArgs = new String[]{"%" + key + "%", "%" + key + "%"};
            }
            if (match != null) {
                // The caller's selection is kept and joined to the match with AND, wrapped in
                // parentheses so any OR it contains cannot bind to the match.
                selection = selection == null ? match : "(" + selection + ") AND " + match;
                // Caller arguments come first and key arguments last, in the same order as the ?
                // marks; one caller argument plus two key arguments gives a three-element array,
                // with the key at indexes 1 and 2.
                String[] all = new String[(args == null ? 0 : args.length) + keyArgs.length];
                if (args != null) {
                    System.arraycopy(args, 0, all, 0, args.length);
                }
                System.arraycopy(keyArgs, 0, all, all.length - keyArgs.length, keyArgs.length);
                args = all;
            }
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Registers the number with the server and stores the credentials the native core logs in with.
    // The core stays logged in across tests, so each test logs in a number of its own.
    private void logIn(String number) throws Exception {
        // Registers, requests a verify code, then verifies with the PIN the server recorded for
        // the number, which completes signup before the credentials are stored.
        HttpApiClient api = HttpApiClient.getInstance();
        api.register(number, "secret", "3.6.3");
        api.getVerifyCode(number, "en", false);
        api.setVerifyCode(number, "secret", server.getPin(number), false);
        engine.getAudioEngine().putString(USER_KEY, number, true);
        engine.getAudioEngine().putString(PASSWORD_KEY, "secret", true);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds: each round idles the main looper so callbacks posted there
        // run, then sleeps 50 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void textMessageIsStoredAndHandedToTheCore() throws Exception {
        logIn("37499000021");
        engine.startCoreServices();
        engine.startDataServices();
        // Connect is called after both start phases, and the test then waits for the messaging
        // service to report a connection before it uses messaging.
        engine.getSignalingService().connect();
        waitUntil(() -> engine.getMessagingService().isConnected());
        ConfigService messaging = engine.getConfigService();

        // createTextMessage already stores the message, so it can be read back by id before it is
        // sent, with the logged-in number as the sender.
        ZangiMessage message = messaging.createTextMessage("37499000022@msg.chat.example", "hello", false);
        ZangiMessage stored = engine.getRegistrationService().getMessage(message.getMsgId());
        assertEquals("hello", stored.getMsg());
        assertEquals("37499000022@msg.chat.example", stored.getChat());
        assertEquals("37499000021", stored.getFrom());

        // A positive result only shows that the send was accepted; delivery is checked separately
        // by waiting for the stored status to change.
        assertTrue(messaging.sendMessage(message) > 0);
        // The server's receipt comes back through the core and marks the stored message.
        waitUntil(() -> engine.getRegistrationService().getMessage(message.getMsgId()).getMsgStatus()
                == ZangiMessage.STATUS_SERVER_DELIVERED);
    }

    @Test
    public void contactImportFromThePhoneReachesTheStore() throws Exception {
        // The provider is registered under the contacts authority before the engine starts, so
        // every contact query the engine makes reaches it.
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The number that will be saved as a contact is signed up first so the server knows it;
        // the test's own login comes last, because the last credentials stored are the ones used.
        logIn("37499000012");
        logIn("37499000011");
        engine.startCoreServices();
        engine.startDataServices();
        engine.getSignalingService().connect();
        waitUntil(() -> engine.getMessagingService().isConnected());
        // Robolectric builds an Activity and runs it through its setup lifecycle once the
        // connection is up, before the phone contact is added.
        Robolectric.buildActivity(Activity.class).setup();

        // The import has to find the contact by its external id 7 and mark its number as
        // registered (isZangi), which holds because that number was signed up above.
        phone.addContact(7, "Ani", "+37499000012");
        waitUntil(() -> engine.getRegistrationService().getContactByExtId(7L) != null);
        ZangiContact stored = engine.getRegistrationService().getContactByExtId(7L);
        assertEquals("Ani", stored.getName());
        assertTrue(stored.getNumbers().get(0).isZangi());
    }
}
