package com.zalrebex.wizzy;

import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.PromotionData;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;

import java.net.CookieManager;
import java.net.http.HttpClient;

/**
 * The app as a signed-in user left it: the account verified on the stand-in server, the login and the
 * promotions the sign-in screen keeps, then the launcher started; the home tabs come up and the engine logs in.
 */
final class SignedIn {
    static final String ZIP = "374";

    private SignedIn() {
    }

    /** Signs the number (country code 374 + local part) in and waits for the home tabs; returns the number. */
    static String home(AppDriver app, String localNumber) throws Exception {
        String number = ZIP + localNumber;
        app.existingUser(number, "secret");
        // the sign-in screen's request, which gives the app its server session and the promotions
        PromotionData promotion = HttpApiClient.getInstance().register(number, "secret", "3.6.3").getBody().getPromotionData();
        Preferences settings = NotificationEngine.getInstance2().getPreferences();
        settings.putValue(AppConstants.PROMOTION_MINING, promotion.getMining());
        settings.putValue(AppConstants.PROMOTION_SHARE, promotion.getShare());
        settings.putValue(AppConstants.PROMOTION_GIFT, promotion.getGift());
        settings.putValue(AppConstants.PROMOTION_RATE, promotion.getRate());
        settings.putValue(AppConstants.PROMOTION_MINING_LIMIT, promotion.getMiningLimit());
        settings.putValue(AppConstants.PROMOTION_SHARE_COUNT, promotion.getShareCount());
        settings.putValue(AppConstants.PROMOTION_GIFT_COUNT, promotion.getGiftCount());
        settings.putValue(AppConstants.PROMOTION_RATE_COUNT, promotion.getRateCount());
        settings.putValue(AppConstants.PROMOTION_MINING_COEF, promotion.getMiningCoef());
        settings.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ZIP, true);
        settings.putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", number, true);
        settings.putBoolean("continue", true, true);
        app.launch();
        app.waitForScreen(HomeTabsFragment.class);
        // the credentials come in once the engine listens for the login, as after the sign-in screen
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
        // a poll the core still has open to the previous test's server holds its login up to its 5 s timeout
        long end = System.currentTimeMillis() + 30000;
        while (!NotificationEngine.getInstance2().getMessagingService().isConnected()) {
            assertTrue("timed out waiting for the login", System.currentTimeMillis() < end);
            app.settle(100);
        }
        return number;
    }

    /** Selects a home tab: 1 recents, 2 contacts, 4 more. */
    static void tab(AppDriver app, int index) {
        TabHost tabs = app.view(R.id.tabhost);
        tabs.setCurrentTab(index);
        app.settle(200);
    }

    /** The body of the server's answer to the user's request, as another session of the user sees it. */
    static JsonNode server(AppDriver app, String number, String path, String form) throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        app.post(http, "/appServices/wz/register", "username=" + number + "&password=secret&version=3.6.3");
        return new ObjectMapper().readTree(app.post(http, path, form)).get("body");
    }
}
