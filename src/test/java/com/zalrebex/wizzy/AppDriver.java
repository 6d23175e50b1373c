/*
 * Drives the Robolectric app the way the Android system would, keeping its own back stack. The
 * activities list holds a controller for each activity in start order, and top() is the last one
 * that is neither finishing nor destroyed. settle() advances the main looper, builds each activity
 * the app asked to start through start(), and destroys activities that finished. waitFor() repeats
 * settle() until a condition holds, and the view, click and screen helpers read the top activity.
 * A test builds one driver, which starts StandInServer and resets process state, and must call
 * stop() at the end.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.standin.server.StandInServer;
import com.zalrebex.zangi.core.signal.CallSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would: starts the manifest's launcher and then every activity the app starts,
 * lets the main looper and the app's background work run, and reads what the screen shows.
 */
class AppDriver {
    final StandInServer server = new StandInServer();
    final String serverUrl;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    AppDriver() throws Exception {
        serverUrl = "http://127.0.0.1:" + server.start(0);
        // The server's URL is put into the system property wizzy.server before freshProcess resets
        // the app's state.
        System.setProperty("wizzy.server", serverUrl);
        freshProcess();
    }

    void stop() {
        // A call the test started ends with it (the sessions outlive the test's application).
        CallSession call;
        // The always-true predicate matches any session, so sessions are removed one by one until
        // findSession finds none.
        while ((call = CallSession.findSession(session -> true)) != null) {
            CallSession.removeSession(call);
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        // Only activities that are not yet destroyed go through pause, stop and destroy.
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        // The engine and then the server are stopped last, after no screen or service can still
        // use them.
        NotificationEngine.getInstance2().stop();
        server.stop();
    }

    /**
     * Clears what a new process would not have: the engine's activity and services, the screen history,
     * the server session and the launcher's static flags (Robolectric keeps the app's static fields between
     * tests).
     */
    void freshProcess() {
        NotificationEngine engine = (NotificationEngine) NotificationEngine.getInstance2();
        engine.stop();
        engine.setActivity(null);
        engine.getCallStateHelper().start();
        // Clearing the HTTP client's cookies drops any server session that a previous test signed
        // in with.
        com.zalrebex.zangi.core.connection.keepalive.HttpApiClient.getInstance().clearCookies();
        MainZangiActivity.firstLogin = false;
        MainZangiActivity.actionHandled = false;
        // The launcher gets a new empty argument bundle, as a fresh launch would give it.
        MainZangiActivity.setArguments(new android.os.Bundle());
        com.zalrebex.wizzy.screens.HomeActivity.sInstance = null;
        com.zalrebex.wizzy.screens.BaseFragmentActivity.sInstance = null;
    }

    /** Starts the launcher activity with the intent the home screen sends. */
    void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        settle(100);
    }

    /** Destroys every activity, as when the task is closed. */
    void closeAll() {
        settle(100);
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        settle(100);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Intents with no explicit component, or aimed at another package, are dropped, so links
        // to other apps or system screens open nothing.
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // If any of these three flags is set, a live instance of the same class is reused instead
        // of building a new one.
        boolean reuse = (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        for (ActivityController<? extends Activity> controller : activities) {
            if (reuse && type.isInstance(controller.get()) && !controller.get().isFinishing()
                    && !controller.get().isDestroyed()) {
                // The reused activity receives onNewIntent and moves to the end of the list, which
                // makes it the top. Changing the list inside the loop works only because the
                // method returns straight after.
                controller.newIntent(intent);
                activities.remove(controller);
                activities.add(controller);
                return;
            }
        }
        // Without reuse, a new controller is built and run through setup, that is create through
        // resume and visible, and it becomes the top.
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the services the app started, as Android would (the engine's NativeService, the file transfers). */
    void startServices() {
        Intent service;
        // Drains the service intents the app queued. Each becomes a created service that gets one
        // onStartCommand with flags 0 and start id 1, and is kept so stop() can destroy it.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, service).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        settle(100);
    }

    /** Lets the app run for the given time: the main looper, background tasks and activity starts. */
    void settle(long millis) {
        // The deadline is wall-clock time, and the loop runs at least once even for zero. Each
        // pass sleeps 10 ms, so settle(100) makes at most ten passes and moves the looper's clock
        // by up to 500 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs the main-thread tasks that fall due within the next 50 ms of the looper's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // An activity may start others while it is being built, so the queue is read until it
            // is empty.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
            }
            // The loop iterates a copy because finished activities are removed from the list
            // inside it.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                }
            }
            try {
                // The real sleep gives the app's background threads time to post their results to
                // the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Builds the top activity again from its intent, as turning the phone does. */
    void recreateTop() {
        Activity shown = top();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == shown) {
                controller.recreate();
                break;
            }
        }
        settle(100);
    }

    /** Destroys the top activity at once, as Android does with the screens a jump home closes. */
    void closeTop() {
        // Unlike the cleanup in settle, this destroys the top activity even though it has not
        // finished.
        Activity shown = top();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == shown) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                break;
            }
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time. A condition that already holds returns before
        // any settle, and a timeout fails with the top activity and its fragments in the message.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (on top: " + shown() + ")", System.currentTimeMillis() < end);
            settle(50);
        }
    }

    /** The top activity and its screens, for a timed-out wait's message. */
    private String shown() {
        Activity activity = top();
        // The support fragment manager may return a null list, so fragments are added to the
        // message only when present.
        if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getSupportFragmentManager().getFragments() != null) {
            return activity + " " + ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        }
        return String.valueOf(activity);
    }

    /** The activity on top. */
    Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            // Scanning from the end skips activities that are finishing or destroyed but not yet
            // removed from the list; null means none is left.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The screen shown on top: the fragment of the given class in the top activity, or null. */
    <T extends Fragment> T screen(Class<T> type) {
        Activity activity = top();
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    // Only a fragment with a view counts, so one that is added but has no view is
                    // not the shown screen. The first match in the manager's order wins.
                    if (type.isInstance(fragment) && fragment.getView() != null) {
                        return type.cast(fragment);
                    }
                }
            }
        }
        return null;
    }

    <T extends Fragment> T waitForScreen(final Class<T> type) {
        waitFor(type.getSimpleName(), () -> screen(type) != null);
        return screen(type);
    }

    <V extends View> V view(int id) {
        // The cast is unchecked, so a wrong type fails at the call site with a ClassCastException.
        @SuppressWarnings("unchecked")
        V view = (V) top().findViewById(id);
        return view;
    }

    void type(int id, String text) {
        TextView field = view(id);
        field.setText(text);
    }

    void click(int id) {
        View view = view(id);
        // A view hidden by itself or by a parent fails the test instead of taking a click the user
        // could not make.
        assertTrue("view is shown: " + view, view.isShown());
        view.performClick();
        settle(100);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts; once dismissed, the latest dialog reads as
        // no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String dialogText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle(100);
    }

    /** A form POST to the stand-in server, as another device would make it. */
    String post(HttpClient http, String path, String form) throws Exception {
        // The caller passes in the client, so each simulated device keeps its own cookies. The raw
        // answer body is returned.
        HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + path)).POST(HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded").build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Makes a verified account on the server, as a user who joined on another phone. */
    void existingUser(String number, String password) throws Exception {
        // A new client with its own cookie store keeps this account's session apart from the app's
        // session and other users'.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        post(http, "/appServices/wz/register", "username=" + number + "&password=" + password + "&version=3.6.3");
        post(http, "/appServices/wz/getverify", "username=" + number + "&language=en");
        post(http, "/appServices/wz/setverify", "username=" + number + "&password=" + password + "&verifycode=" + server.getPin(number));
    }

    boolean canSignIn(String number, String password) throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // For a known number, register works as sign-in, so any body holding the quoted string
        // SUCCESS counts as accepted.
        return post(http, "/appServices/wz/register", "username=" + number + "&password=" + password + "&version=3.6.3")
                .contains("\"SUCCESS\"");
    }
}
