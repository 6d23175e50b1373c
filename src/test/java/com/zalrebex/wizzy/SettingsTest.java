/*
 * Signs in a new account for each test through SignedIn, opens the more tab and works through the
 * balance, promo and referral codes, sign-out, the privacy and chat switches, blocked contacts,
 * rates and the call price, roaming numbers, free minutes, language, the intro pages and the
 * prompt shown after a call. Each test uses its own local number, so the server's balances, block
 * lists and roaming entries for one account are not read by another test. Results are checked on
 * screen, and also by asking the server directly through SignedIn.server or ServerState. Started
 * intents are read from Robolectric's application or activity shadows. Several tests close a
 * screen and open it again, to show that a change was kept.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.standin.server.ServerState;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.InviteFragment;
import com.zalrebex.wizzy.screens.RateFragment;
import com.zalrebex.wizzy.screens.RateShareInviteActivity;
import com.zalrebex.wizzy.screens.ShareFragment;
import com.zalrebex.wizzy.screens.call.DialerScreen;
import com.zalrebex.wizzy.screens.call.InCallScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.screens.contactinfo.ContactsTabFragment;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.wizzy.screens.settings.CallRateInfoFragment;
import com.zalrebex.wizzy.screens.settings.WhyZangiFragment;
import com.zalrebex.wizzy.screens.settings.WhyZangiPageFragment;
import com.zalrebex.wizzy.screens.settings.WhyZangiPagerAdapter;
import com.zalrebex.wizzy.screens.settings.callrates.AccountSettingsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.BalanceScreen;
import com.zalrebex.wizzy.screens.settings.callrates.BlockedContactsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.ChatSettingsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.MoreFragment;
import com.zalrebex.wizzy.screens.settings.callrates.PrivacySettingsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.PromoCodeFragment;
import com.zalrebex.wizzy.screens.settings.callrates.RatesFragment;
import com.zalrebex.wizzy.screens.settings.callrates.ReferralCodeFragment;
import com.zalrebex.wizzy.screens.settings.callrates.SettingsFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.GetFreeMinutesFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.SendInviteShareFacebook;
import com.zalrebex.wizzy.screens.settings.roaming.AddRoamingScreen;
import com.zalrebex.wizzy.screens.settings.roaming.MyRoamingsScreen;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.zangi.EngineTest;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The more tab and the settings screens, from a signed-in start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new driver is made in start for every test and stopped in stop.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    private String balanceText(String me) throws Exception {
        // Asks the server for the user's balance and formats it the way the screen must show it:
        // with a default locale using a dot, a balance of 12.5 and the code AMD give "12.50 AMD".
        JsonNode balance = SignedIn.server(app, me, "/appServices/v2/getuserbalance", "");
        return String.format(Locale.getDefault(), "%.2f %s", balance.get("balance").asDouble(), balance.get("currencyCode").asText());
    }

    private MoreFragment moreTab(String local) throws Exception {
        // Signs in and goes home, then opens tab index 4; the returned fragment's view holds the
        // entries the tests click.
        SignedIn.home(app, local);
        SignedIn.tab(app, 4);
        return app.waitForScreen(MoreFragment.class);
    }

    /** Closes the top screen, back to the one below. */
    private void close() {
        // finish only queues the close; settle gives the screen below time to come back before the
        // next lookup.
        app.top().finish();
        app.settle(100);
    }

    @Test
    public void moreTabShowsTheBalanceAndOpensItsEntries() throws Exception {
        MoreFragment more = moreTab("77100201");
        // Read after sign-in, so the expected text belongs to the account that was just made.
        String expected = balanceText(SignedIn.ZIP + "77100201");
        app.waitFor("balance", () -> expected.equals(app.text(R.id.balance_count)));
        // The two arrays pair by index: entry i must open screens[i].
        int[] entries = {R.id.balance_layout, R.id.about_zangi, R.id.my_roaming, R.id.my_accaunt};
        Class<?>[] screens = {BalanceScreen.class, SettingsFragment.class, MyRoamingsScreen.class, AccountSettingsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // The same MoreFragment is on top again after each close, so its view is reused for
            // the next click.
            more.getView().findViewById(entries[i]).performClick();

            // asSubclass turns Class<?> into a fragment class for waitForScreen, and throws
            // ClassCastException if an entry is not a support Fragment.
            app.waitForScreen(screens[i].asSubclass(android.support.v4.app.Fragment.class));
            close();
        }
    }

    @Test
    public void balanceScreenShowsBalanceAndOpensBuyCredit() throws Exception {
        MoreFragment more = moreTab("77100211");
        more.getView().findViewById(R.id.balance_layout).performClick();
        app.waitForScreen(BalanceScreen.class);
        String expected = balanceText(SignedIn.ZIP + "77100211");
        app.waitFor("balance", () -> expected.equals(app.text(R.id.balance)));
        // Cleared first, so the next started activity read below is the one this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.view(R.id.buy_credit_layout).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link must carry the local number without the country code, together with the
        // buy-credit target.
        assertTrue(web.getDataString(), web.getDataString().contains("username=77100211") && web.getDataString().contains("uri_string=buy-credit"));
    }

    @Test
    public void promoCodeRaisesTheBalanceOnlyForAValidCard() throws Exception {
        String me = SignedIn.ZIP + "77100221";
        MoreFragment more = moreTab("77100221");
        more.getView().findViewById(R.id.balance_layout).performClick();
        app.waitForScreen(BalanceScreen.class);
        app.click(R.id.promo_code);
        app.waitForScreen(PromoCodeFragment.class);
        // With nothing typed, the incorrect-code toast is compared right away, with no wait for a
        // server reply.
        app.click(R.id.done_button);
        assertEquals(app.string(R.string.settings_promo_code_incorrect_server_alert_text), app.latestToast());
        app.type(R.id.code_place_holder, "PROMO-999999");
        app.click(R.id.done_button);
        // A code the server refuses shows the same toast once the reply comes, and the balance on
        // the server stays at 0.
        app.waitFor("refused", () -> app.string(R.string.settings_promo_code_incorrect_server_alert_text).equals(app.latestToast()));
        assertEquals(0.0, SignedIn.server(app, me, "/appServices/v2/getuserbalance", "").get("balance").asDouble(), 0.001);
        app.type(R.id.code_place_holder, "PROMO-100500");
        app.click(R.id.done_button);
        // The accepted code shows the success title as a toast, and the balance on the server must
        // then be above zero.
        app.waitFor("accepted", () -> app.string(R.string.settings_promo_code_success_alert_title).equals(app.latestToast()));
        assertTrue(SignedIn.server(app, me, "/appServices/v2/getuserbalance", "").get("balance").asDouble() > 0);
    }

    @Test
    public void referralCodeIsAcceptedOnce() throws Exception {
        String me = SignedIn.ZIP + "77100231";
        MoreFragment more = moreTab("77100231");
        more.getView().findViewById(R.id.about_zangi).performClick();
        app.waitForScreen(SettingsFragment.class);
        app.click(R.id.referral_code_layout);
        app.waitForScreen(ReferralCodeFragment.class);
        app.type(R.id.code_place_holder, "RESELLER-77");
        // the user leaves before the reply: it is still taken and shown
        app.view(R.id.done_button).performClick();
        // The top screen is closed right after the click, so the reply reaches the app with the
        // referral screen gone.
        app.closeTop();
        app.waitFor("success", () -> app.latestToast() != null && app.latestToast().startsWith(
                app.string(R.string.settings_referral_success_alert_text).split("%")[0]));
        app.waitFor("bonus", () -> {
            // A failing server call counts as not yet, so the wait goes on instead of ending the
            // test.
            try {
                return SignedIn.server(app, me, "/appServices/v2/getuserbalance", "").get("balance").asDouble() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        double once = SignedIn.server(app, me, "/appServices/v2/getuserbalance", "").get("balance").asDouble();
        // the same request a second time: the server gives the bonus only once
        com.zalrebex.zangi.core.connection.keepalive.HttpApiClient.getInstance().addReseller("RESELLER-77", true);
        // The balance after the repeated request must equal the balance read before it, within
        // 0.001.
        assertEquals(once, SignedIn.server(app, me, "/appServices/v2/getuserbalance", "").get("balance").asDouble(), 0.001);
    }

    @Test
    public void signOutReturnsToRegistrationAndClearsTheLogin() throws Exception {
        MoreFragment more = moreTab("77100241");
        // The account line shows the full number with a leading plus: the country code followed by
        // the local number.
        assertEquals("+" + SignedIn.ZIP + "77100241", app.text(R.id.account));
        more.getView().findViewById(R.id.my_accaunt).performClick();
        app.waitForScreen(AccountSettingsFragment.class);
        app.click(R.id.sign_out_btn);
        app.waitForScreen(RegistrationScreen.class);
        // The default values also pass when a key is absent: the continue flag must not be true
        // and the stored password must be empty.
        assertFalse(NotificationEngine.getInstance2().getPreferences().getBoolean("continue", false));
        assertEquals("", NotificationEngine.getInstance2().getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
    }

    @Test
    public void privacySwitchesPersistAndReachTheServer() throws Exception {
        String me = SignedIn.ZIP + "77100251";
        MoreFragment more = moreTab("77100251");
        more.getView().findViewById(R.id.about_zangi).performClick();
        app.waitForScreen(SettingsFragment.class);
        app.click(R.id.privace_settings_layout);
        app.waitForScreen(PrivacySettingsFragment.class);
        CheckBox join = app.view(R.id.check_box_join_notification);
        boolean before = join.isChecked();
        // Clicking the row, not the box, flips the box at once; the server is checked after that.
        app.click(R.id.show_join_notification);
        assertEquals(!before, join.isChecked());
        // The server keeps the switch as "1" or "0": a box that was unchecked before the click
        // must reach the server as "1".
        app.waitFor("server setting", () -> (before ? "0" : "1").equals(ServerState.setting(app.server, me, "join")));
        CheckBox seen = app.view(R.id.check_box_seen);
        boolean seenBefore = seen.isChecked();
        // Only the seen row is clicked here; the screen is then closed and opened again so the box
        // is read from a fresh screen.
        app.click(R.id.seen_layout);
        close();
        app.click(R.id.privace_settings_layout);
        app.waitForScreen(PrivacySettingsFragment.class);
        assertEquals(!seenBefore, ((CheckBox) app.view(R.id.check_box_seen)).isChecked());
    }

    @Test
    public void blockedContactsListTheServersNumbersAndUnblock() throws Exception {
        String me = SignedIn.ZIP + "77100261";
        MoreFragment more = moreTab("77100261");
        // The blocks are added on the server before any screen opens, so the list shown must come
        // from the server.
        SignedIn.server(app, me, "/appServices/v2/blockcontacts", "action=add&contacts=%5B%2237477100262%22%2C%2237477100263%22%2C%2237477100264%22%5D");
        more.getView().findViewById(R.id.about_zangi).performClick();
        app.waitForScreen(SettingsFragment.class);
        app.click(R.id.privace_settings_layout);
        app.waitForScreen(PrivacySettingsFragment.class);
        app.click(R.id.block_list);
        app.waitForScreen(BlockedContactsFragment.class);
        ListView list = app.view(R.id.blocked_contact_list);
        // The adapter's count includes footer views, so they are subtracted before the rows are
        // compared with the three blocked numbers.
        app.waitFor("blocked list", () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 3);
        // Calls the listener directly with a row built for position 0, standing in for a tap on
        // the first row.
        list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        app.waitFor("unblock question", () -> app.dialog() != null);
        // Confirms the unblock question; the server list must then drop from three to two.
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        app.waitFor("one unblocked", () -> ServerState.blocked(app.server, me).size() == 2);
        // The delete-all control must leave the server's list for this user empty.
        app.click(R.id.delete_all_block_contacts);
        app.waitFor("all unblocked", () -> ServerState.blocked(app.server, me).isEmpty());
    }

    @Test
    public void ratesListACountrysPricesAndOneNumbersCallPriceWithCallOutAndCallback() throws Exception {
        // Registers a contacts provider under the contacts authority for the app to read; the
        // contact is added only after the rates part of the test.
        EngineTest.PhoneContacts phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        String me = SignedIn.ZIP + "77100271";
        MoreFragment more = moreTab("77100271");
        more.getView().findViewById(R.id.balance_layout).performClick();
        app.waitForScreen(BalanceScreen.class);
        // The balance text ends in the currency code once it has loaded, so the rates link is
        // clicked only after that.
        app.waitFor("balance", () -> app.text(R.id.balance).endsWith("AMD"));
        app.click(R.id.see_our_rates);
        app.waitForScreen(RatesFragment.class);
        ListView countries = app.view(R.id.country_list_view);
        // The rate list holds five countries before the search; typing "Germ" must narrow it down
        // to one.
        app.waitFor("rates", () -> countries.getAdapter() != null && countries.getAdapter().getCount() == 5);
        app.type(R.id.contacts_search_et, "Germ");
        app.waitFor("search", () -> countries.getAdapter().getCount() == 1);
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        assertEquals("Germany", app.text(R.id.choose_country_name));
        ListView prices = app.view(R.id.choosen_country_number_info);
        // The chosen country's price list must hold three rows.
        app.waitFor("country prices", () -> prices.getAdapter() != null && prices.getAdapter().getCount() == 3);
        // Closes the country's prices, back to the balance screen.
        close();

        phone.addContact(1, "Hans", "+4915112345678");
        // The engine finds the contact by the same id, 1, that addContact was given.
        app.waitFor("contact synced", () -> NotificationEngine.getInstance2().getRegistrationService().getContactByExtId(1L) != null);
        // Closes the balance screen, back to the more tab, before the contacts tab at index 2 is
        // opened.
        close();
        SignedIn.tab(app, 2);
        app.waitForScreen(ContactsTabFragment.class);
        app.click(R.id.all_contacts);
        // The list sits inside the holder under the platform id android.R.id.list.
        ListView contacts = (ListView) ((android.view.ViewGroup) app.view(R.id.contact_list_holder)).findViewById(android.R.id.list);
        app.waitFor("phone book", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        app.waitForScreen(ContactInfoFragment.class);
        ListView numbers = app.view(R.id.contact_numbers_list_info);
        // Builds row 0 of the contact's numbers list and clicks its rates button.
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.rates_info_activity).performClick();
        app.waitForScreen(CallRateInfoFragment.class);
        JsonNode price = SignedIn.server(app, me, "/appServices/v2/getCallPrice", "number=4915112345678");
        // The prices on screen are matched by prefix against the server's price for the same
        // number, with no plus sign.
        app.waitFor("price", () -> app.text(R.id.call_out_price).startsWith(price.get("outCall").get("price").asText()));
        assertEquals("Germany   +49", app.text(R.id.country_name_code));
        assertTrue(app.text(R.id.call_back_price).startsWith(price.get("callBack").get("price").asText()));

        app.click(R.id.callback_button);
        // No credit has been added yet, so the callback is refused with a toast.
        app.waitFor("refusal on a zero balance", () -> "Not enough credit".equals(app.latestToast()));
        // Charges a card on the server directly, then tries the callback again.
        SignedIn.server(app, me, "/appServices/v2/chargingCard", "card=PROMO-200200");
        app.click(R.id.callback_button);
        // The callback is done once the progress layout is gone, and the last toast must not be
        // the server error.
        app.waitFor("callback", () -> app.view(R.id.progress_layout).getVisibility() == View.GONE);
        assertFalse(app.string(R.string.not_connected_server_error).equals(app.latestToast()));
        app.click(R.id.call_out_button);
        app.waitFor("call screen", () -> app.top() instanceof CallingFragmentActivity);
        CallSession call = CallSession.getActiveSession();
        // Only the digits are compared: a number shown as "+49 151 12345678" becomes
        // "4915112345678".
        assertTrue(call.getPhoneNumber(), call.getPhoneNumber().replaceAll("\\D", "").startsWith("4915112345678"));
        // Removes the call session, so no active session is left behind after the test.
        CallSession.removeSession(call);
    }

    /** The user's roaming entries as the server keeps them. */
    private JsonNode roaming(String me) throws Exception {
        return SignedIn.server(app, me, "/appServices/v2/getroaminglistiso", "");
    }

    private void roamingOption(ListView list, int option) {
        // Always opens the options of the first row; option is the index of the item picked in the
        // dialog that opens.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(app.dialog()).clickOnItem(option);
        app.settle(100);
    }

    @Test
    public void roamingNumberIsAddedForACountryActivatedAndDeleted() throws Exception {
        String me = SignedIn.ZIP + "77100281";
        MoreFragment more = moreTab("77100281");
        more.getView().findViewById(R.id.my_roaming).performClick();
        app.waitForScreen(MyRoamingsScreen.class);
        app.click(R.id.new_number_layout);
        app.waitForScreen(AddRoamingScreen.class);
        app.click(R.id.country_layout);
        app.waitForScreen(CountryListScreen.class);
        ListView countries = app.view(R.id.countrylistview);
        int position = 0;
        // Linear search for the position whose ISO code is DE.
        while (!"DE".equals(((Country) countries.getItemAtPosition(position)).getIso())) {
            position++;
        }
        // The position is passed both as position and as id.
        countries.performItemClick(countries.getAdapter().getView(position, null, countries), position, position);
        app.waitForScreen(AddRoamingScreen.class);
        app.waitFor("country", () -> "(+49)".equals(app.text(R.id.zip_code)));
        // the phone turned: the screen is built again and looks up the location, which leaves the picked country
        app.recreateTop();
        // The location lookup is over once its progress view is gone, and the country code on
        // screen must still be +49.
        app.waitFor("location", () -> app.view(R.id.add_roaming_progress).getVisibility() == View.GONE);
        assertEquals("(+49)", app.text(R.id.zip_code));
        app.type(R.id.phone_number, "15112345678");
        // the user leaves before the replies: the number is still added and activated
        app.view(R.id.button_add_roaming).performClick();
        app.closeTop();
        app.waitForScreen(MyRoamingsScreen.class);
        ListView list = app.view(R.id.roaming_list);
        // The server must hold one entry: the country DE, the full number with the country code
        // first, and active.
        app.waitFor("listed", () -> list.getAdapter().getCount() == 1);
        JsonNode entry = roaming(me).get(0);
        assertEquals("DE", entry.get("countryName").asText());
        assertEquals("4915112345678", entry.get("roamingNumber").asText());
        assertTrue(entry.get("active").asBoolean());

        // Option 0 flips the active state: the first use turns it off, the second turns it back
        // on, and the list keeps its single row.
        roamingOption(list, 0);
        app.waitFor("deactivated", () -> {
            try {
                return !roaming(me).get(0).get("active").asBoolean() && list.getAdapter().getCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        roamingOption(list, 0);
        app.waitFor("activated", () -> {
            try {
                return roaming(me).get(0).get("active").asBoolean() && list.getAdapter().getCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Option 2 deletes: both the list and the server's entries must end up empty.
        roamingOption(list, 2);
        app.waitFor("deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, roaming(me).size());
    }

    private String timer() {
        // Joins the four fields in the order shown; the string order matches time order only while
        // each field keeps a fixed width, which the compareTo below relies on.
        return app.text(R.id.timer_value_hour) + app.text(R.id.timer_value_min) + app.text(R.id.timer_value_sec) + app.text(R.id.timer_value_mils);
    }

    @Test
    public void freeMinutesTimerRunsFromTheServersMinutesTheGiftSmsOpensAndFacebookShareStarts() throws Exception {
        EngineTest.PhoneContacts phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.addContact(1, "Hans", "+4915112345678");
        String me = SignedIn.ZIP + "77100291";
        MoreFragment more = moreTab("77100291");
        // the user rated the app earlier: the server holds its bonus minutes
        SignedIn.server(app, me, "/appServices/v2/rateuser", "");
        more.getView().findViewById(R.id.balance_layout).performClick();
        app.waitForScreen(BalanceScreen.class);
        app.click(R.id.my_free_minuts);
        app.waitForScreen(GetFreeMinutesFragment.class);
        // The timer must start from the server's minutes, matched on the text "00:10:".
        app.waitFor("server minutes", () -> timer().startsWith("00:10:"));
        String first = timer();
        app.settle(300);
        // After 300 ms the timer text must compare greater, so the timer counts upward.
        assertTrue(first + " then " + timer(), timer().compareTo(first) > 0);

        app.click(R.id.send_gift);
        app.click(R.id.send_gift_btn);
        app.waitForScreen(com.zalrebex.wizzy.screens.settings.free.minutes.SendGiftFragment.class);
        ListView contacts = (ListView) ((android.view.ViewGroup) app.view(R.id.contact_list_holder)).findViewById(android.R.id.list);
        app.waitFor("contacts to gift", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        // Read from the top activity's shadow, because that activity starts the SMS intent.
        Intent sms = shadowOf(app.top()).getNextStartedActivity();
        // The plus in the number is URL-encoded as %2B in the smsto URI.
        assertEquals("smsto:%2B4915112345678", sms.getDataString());
        // (?s) lets . match line breaks; the body must end with a gifts link, optionally followed
        // by whitespace.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("(?s).+ http://gifts\\.example/i/\\S+\\s*"));
        app.top().onBackPressed();
        app.waitForScreen(GetFreeMinutesFragment.class);

        app.click(R.id.share_get);
        app.click(R.id.share_get_btn);
        app.waitFor("share screen", () -> app.top() instanceof SendInviteShareFacebook);
        // the SDK's login is as far as the share gets here: its servers can't be reached
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        // The login activity is started for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent login = shadowOf(app.top()).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void chatSwitchesPersistAndALanguageChangeAppliesOnTheRestart() throws Exception {
        MoreFragment more = moreTab("77100301");
        more.getView().findViewById(R.id.about_zangi).performClick();
        app.waitForScreen(SettingsFragment.class);
        app.click(R.id.chat_settings_layout);
        app.waitForScreen(ChatSettingsFragment.class);
        // Both boxes flip on their row clicks; reopening the screen shows whether the flips were
        // kept.
        boolean quick = ((CheckBox) app.view(R.id.check_box_quick_dialog)).isChecked();
        boolean leftRight = ((CheckBox) app.view(R.id.check_switch_left_right)).isChecked();
        app.click(R.id.show_quick_chat_dialog);
        app.click(R.id.switch_left_right);
        close();
        app.click(R.id.chat_settings_layout);
        app.waitForScreen(ChatSettingsFragment.class);
        assertEquals(!quick, ((CheckBox) app.view(R.id.check_box_quick_dialog)).isChecked());
        assertEquals(!leftRight, ((CheckBox) app.view(R.id.check_switch_left_right)).isChecked());
        close();

        app.click(R.id.language_layout);
        Locale before = Locale.getDefault();
        String[] codes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.language_cod);
        // German is found by its code, so the dialog index follows the order of the array's
        // entries.
        int german = Arrays.asList(codes).indexOf("de");
        shadowOf(app.dialog()).clickOnItem(german);
        // Robolectric records the kill of the current process instead of ending the JVM, so the
        // test can assert it and then start again.
        assertTrue("the app restarts", ShadowProcess.wasKilled(android.os.Process.myPid()));
        // the restarted process
        app.closeAll();
        // A fresh process and launch read the saved language, which must now be German both in the
        // configuration and as the default locale.
        app.freshProcess();
        app.launch();
        app.waitForScreen(HomeTabsFragment.class);
        assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
        // the JVM's default locale outlives the test's process
        Locale.setDefault(before);
    }

    @Test
    public void introPagesPageThroughAndOpenTheirLinks() throws Exception {
        MoreFragment more = moreTab("77100311");
        more.getView().findViewById(R.id.about_zangi_fild).performClick();
        app.waitForScreen(WhyZangiFragment.class);
        ViewPager pager = app.view(R.id.view_pager);
        // The pager starts on page 0 and the previous button is hidden there; each next click
        // moves one page, up to page 3.
        assertEquals(0, pager.getCurrentItem());
        assertFalse(app.view(R.id.preview_button_id).isShown());
        for (int page = 1; page < 4; page++) {
            app.click(R.id.next_button_id);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the next button is hidden, and one click on previous goes back from 3
        // to 2.
        assertFalse(app.view(R.id.next_button_id).isShown());
        app.click(R.id.preview_button_id);
        assertEquals(2, pager.getCurrentItem());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Takes the page fragment for position 2 from the adapter to reach its learn-more button.
        WhyZangiPageFragment page = (WhyZangiPageFragment) ((WhyZangiPagerAdapter) pager.getAdapter()).instantiateItem(pager, 2);
        page.getView().findViewById(R.id.learn_more_button).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link must open the battery-usage features page.
        assertTrue(web.getDataString(), web.getDataString().endsWith("/features/battery-usage"));
        app.click(R.id.close_button);
        app.waitForScreen(MoreFragment.class);
    }

    /**
     * Indexed by digit: KEYS[c - '0'] maps the character '7' to button7.
     */
    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    /** Calls the peer, online on another phone, from the dialer, talks for the given minutes and hangs up. */
    private void call(String peerLocal, int minutes) throws Exception {
        // Logs the peer in on its own HTTP client with a separate cookie jar, so its session stays
        // apart from the app's.
        app.post(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), "/relay/login",
                "username=" + SignedIn.ZIP + peerLocal + "&password=peer");
        SignedIn.tab(app, 3);
        app.waitForScreen(DialerScreen.class);
        // Digits are typed only when the field is empty; a field that already holds text is called
        // as it stands.
        if (app.text(R.id.screen_tab_dialer_editText_number).isEmpty()) {
            for (char c : peerLocal.toCharArray()) {
                app.click(KEYS[c - '0']);
            }
        }
        app.click(R.id.screen_tab_dialer_button_video);
        // Picks item 0 of the dialog that the video button opens.
        shadowOf(app.dialog()).clickOnItem(0);
        app.waitForScreen(InCallScreen.class);
        // the talk lasts the given minutes (the app reads the wall clock)
        ZangiRecentItem talk = CallSession.getActiveSession().getRecentCall();
        // Moving the start back by the given minutes makes a call hung up now last that long: 11
        // gives 660000 ms.
        talk.setStartTime(talk.getStartTime() - Duration.ofMinutes(minutes).toMillis());
        app.click(R.id.call_trying_imageButton_hang_image_view);
        // The call has ended once the top activity is no longer a calling screen.
        app.waitFor("call ended", () -> !(app.top() instanceof CallingFragmentActivity));
    }

    /** Takes the prompt's offer and returns the intent it starts. */
    private Intent takeOffer(Class<? extends android.support.v4.app.Fragment> step) {
        app.waitFor("prompt", () -> app.top() instanceof RateShareInviteActivity);
        app.waitForScreen(step);
        // Cleared so that the intent returned is the one the offer button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.view(R.id.btn_functional).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        app.settle(100);
        return intent;
    }

    /** A day passes since the prompt was last shown. */
    private static void nextDay() {
        MessageStore store = NotificationEngine.getInstance2().getRegistrationService();
        // The time of the last prompt is stored as a string of milliseconds, read as 0 when it was
        // never set.
        long last = Long.parseLong(store.getSetting(AppConstants.CALL_LAST_PROMPT_KEY, "0"));
        // Moving that time back one day, 86400000 ms, makes a day seem to have passed.
        store.putSetting(AppConstants.CALL_LAST_PROMPT_KEY, String.valueOf(last - Duration.ofDays(1).toMillis()));
    }

    @Test
    public void longCallsBringTheRateShareAndInvitePromptOnceADay() throws Exception {
        SignedIn.home(app, "77100321");
        String peer = "77100322";
        app.existingUser(SignedIn.ZIP + peer, "peer");
        app.startServices();
        // Each 11-minute call brings one offer in turn: rate first, then share, then invite, with
        // one offer per day.
        call(peer, 11);
        assertEquals("market://details?id=com.zalrebex.wizzy", takeOffer(RateFragment.class).getDataString());
        call(peer, 11);
        app.settle(300);
        // A second long call on the same day must not bring the prompt back.
        assertFalse("once a day", app.top() instanceof RateShareInviteActivity);

        nextDay();
        call(peer, 11);
        Intent share = takeOffer(ShareFragment.class);
        // The started intent carries the ACTION_SEND intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        nextDay();
        call(peer, 11);
        Intent sms = takeOffer(InviteFragment.class);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The invite is an ACTION_SENDTO whose body is exactly the app's invite text.
        assertEquals(app.string(R.string.invite_text), sms.getStringExtra("sms_body"));
    }
}
