package com.zalrebex.wizzy;

import android.widget.TabHost;

import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.services.Preferences;

/**
 * The app as a signed-in user left it: the account verified on the stand-in server and the login the sign-in
 * screen keeps, then the launcher started; the home tabs come up.
 */
final class SignedIn {
    static final String ZIP = "374";

    private SignedIn() {
    }

    /** Signs the number (country code 374 + local part) in and waits for the home tabs; returns the number. */
    static String home(AppDriver app, String localNumber) throws Exception {
        String number = ZIP + localNumber;
        app.existingUser(number, "secret");
        // the sign-in screen's request, which gives the app its server session
        HttpApiClient.getInstance().register(number, "secret", "3.6.3");
        Preferences settings = NotificationEngine.getInstance2().getPreferences();
        settings.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ZIP, true);
        settings.putBoolean("continue", true, true);
        app.launch();
        // the credentials come in once the engine listens for the login, as after the sign-in screen
        app.waitFor("engine", () -> NotificationEngine.getInstance2().isStarted());
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
        app.waitForScreen(HomeTabsFragment.class);
        return number;
    }

    /** Selects a home tab: 1 recents, 2 contacts, 4 more. */
    static void tab(AppDriver app, int index) {
        TabHost tabs = app.view(R.id.tabhost);
        tabs.setCurrentTab(index);
        app.settle(200);
    }
}
