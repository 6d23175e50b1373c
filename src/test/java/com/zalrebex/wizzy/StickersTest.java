package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.MoreFragment;
import com.zalrebex.wizzy.screens.stikers.StickerListFragment;
import com.zalrebex.wizzy.screens.stikers.StickerPreviewFragment;
import com.zalrebex.wizzy.screens.stikers.StickersTabActivity;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.core.model.http.StickerListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

/** The sticker jobs, each from the launcher as Android starts it, against the stand-in server's packs. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    private AppDriver app;
    private String number;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Signs in an account made on the server and waits for the home screen. */
    private void signIn(String localNumber) throws Exception {
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        number = label.substring(2, label.indexOf(')')) + localNumber;
        app.existingUser(number, "secret7");
        app.type(R.id.number_place_holder, localNumber);
        app.click(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "secret7");
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
    }

    /** Opens the market from the More tab and waits for the first tab's packs. */
    private ListView openMarket() {
        HomeTabsFragment.tabHost.setCurrentTab(4);
        app.waitForScreen(MoreFragment.class);
        app.click(R.id.stickers_store);
        app.waitFor("market", () -> app.top() instanceof StickersTabActivity);
        app.waitFor("packs", () -> app.screen(StickerListFragment.class) != null
                && ((ListView) app.view(R.id.stickers_list_view)).getCount() > 0);
        return app.view(R.id.stickers_list_view);
    }

    /** The title of a market tab, as its indicator shows it. */
    private String tabTitle(String tag) {
        TabHost tabHost = app.view(R.id.tabhost);
        View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
        return ((TextView) indicator.findViewById(R.id.indicator_text)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((StickerListItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private void openPack(ListView list, String name) {
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.waitForScreen(StickerPreviewFragment.class);
        app.waitFor("pack details", () -> app.text(R.id.bucet_name).equals(name));
    }

    @Test
    public void marketTabsListTheServersPacksWithBanners() throws Exception {
        signIn("771000031");
        ListView list = openMarket();
        assertEquals(List.of("Featured", "Free", "Paid"), List.of(tabTitle("0"), tabTitle("1"), tabTitle("2")));
        assertEquals(List.of("Smiles", "Cats"), names(list));
        app.waitFor("banner", () -> ((ViewFlipper) app.view(R.id.view_flipper)).getChildCount() == 1);
        assertEquals(2002, ((ViewFlipper) app.view(R.id.view_flipper)).getChildAt(0).getId());
    }

    @Test
    public void paidPackWithTooLittleBalanceIsRefusedAndWithEnoughIsBought() throws Exception {
        signIn("771000033");
        openPack(openMarket(), "Cats");
        app.click(R.id.buy_stickers_button);
        app.waitFor("buy dialog", () -> app.dialog() != null);
        app.answer(app.dialog(), DialogInterface.BUTTON_NEGATIVE);
        app.waitFor("refusal", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.not_enought_credit_for_buy_sticker)));
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        app.post(http, "/appServices/wz/register", "username=" + number + "&password=secret7&version=3.6.3");
        assertEquals("[]", body(app.post(http, "/appServices/v2/getmystickers", "")));

        app.post(http, "/appServices/v2/chargingCard", "card=PROMO-200200");
        double balance = balance(http);
        app.click(R.id.buy_stickers_button);
        app.waitFor("buy dialog", () -> app.dialog() != null);
        app.answer(app.dialog(), DialogInterface.BUTTON_NEGATIVE);
        app.waitFor("downloaded", () -> app.text(R.id.bucket_purchased_state).equals(app.string(R.string.downloaded_title)));
        assertEquals("[2002]", body(app.post(http, "/appServices/v2/getmystickers", "")));
        assertTrue(balance(http) < balance);
    }

    private double balance(HttpClient http) throws Exception {
        String answer = app.post(http, "/appServices/v2/getuserbalance", "");
        int at = answer.indexOf("\"balance\":") + 10;
        return Double.parseDouble(answer.substring(at, answer.indexOf(',', at)));
    }

    private static String body(String envelope) {
        return envelope.substring(envelope.indexOf("\"body\":") + 7, envelope.indexOf(",\"message\""));
    }
}
