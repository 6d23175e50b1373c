/*
 * Drives the app from the launcher through registration, choosing a country, joining with a
 * server-issued PIN, signing in, resetting a password and relaunching after login. Each test gets
 * a new AppDriver in @Before. @After clears the default shared preferences, pauses and stops the
 * driver, in that order. Every flow waits on screens, dialogs, toasts or server state before
 * acting. The server's PINs and answers are read directly through app.server, app.post and
 * app.canSignIn. Each test uses its own local number, 771000001 to 771000004.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.wizzy.screens.verify.EnterPinFragment;
import com.zalrebex.wizzy.screens.verify.FirstLoginVerifyFragment;
import com.zalrebex.wizzy.screens.verify.ForgotPasswordFragment;
import com.zalrebex.wizzy.screens.verify.JoinZangiFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.core.model.country.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.http.HttpClient;

/** The start jobs, each from the launcher as Android starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartTest {
    // Replaced before every test, so no screen or server state carries over through this field.
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws InterruptedException {
        // The signed-in user's settings go first, so the native core stand-in logs out of the relay
        // before the server stops and reports no lost connection into the next test's app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Thread.sleep(1500);
        app.stop();
    }

    /** Launches and waits for the registration form with its country filled in; returns the code digits. */
    private String registrationForm() {
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        // The waitFor above guarantees the "(+" prefix; for a label such as "(+374)" the substring
        // from index 2 up to ')' gives "374", and a label without ')' makes indexOf return -1 and
        // substring throw.
        String label = app.text(R.id.code_place_holder);
        return label.substring(2, label.indexOf(')'));
    }

    /** Types the local number on the registration form and submits it. */
    private void submitNumber(String localNumber) {
        app.type(R.id.number_place_holder, localNumber);
        app.click(R.id.button_continue);
    }

    @Test
    public void firstStartShowsTheServersCountryAndAnotherCanBeChosen() throws Exception {
        String code = registrationForm();
        // The form's preselected code must match the phoneCode in the server's location answer,
        // matched as the literal JSON fragment.
        String answer = app.post(HttpClient.newHttpClient(), "/appServices/v2/location2", "");
        assertTrue(answer, answer.contains("\"phoneCode\":\"" + code + "\""));

        app.click(R.id.country_clickable_layout);
        app.waitForScreen(CountryListScreen.class);
        ListView list = app.view(R.id.countrylistview);
        int position = 0;
        // Skips leading entries sharing the preselected code so the chosen country differs; if
        // entries 0 and 1 both have that code, position ends at 2.
        while (((Country) list.getItemAtPosition(position)).getCode() == Integer.parseInt(code)) {
            position++;
        }
        Country other = (Country) list.getItemAtPosition(position);
        // Passes a view built from the adapter and the position as id, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.settle(200);

        app.waitForScreen(RegistrationScreen.class);
        app.waitFor("chosen country", () -> app.text(R.id.code_place_holder).equals("(+" + other.getCode() + ")"));
        // Compares only the first min(20, length) characters of the name, so a short name such as
        // "Chad" is compared whole without going out of range.
        assertTrue(app.text(R.id.country_place_holder).startsWith(other.getName().substring(0, Math.min(20, other.getName().length()))));
    }

    @Test
    public void theLauncherLetsGoOfItsReceiversWhenDestroyed() {
        registrationForm();
        // Lets start-up finish before the first check that the launcher's receivers are
        // registered.
        app.settle(600);
        Intent login = new Intent("com.zalrebex.wizzy.Login");
        // Robolectric's shadow application lists receivers registered for this action; it must be
        // non-empty after launch and empty after closeAll.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(login).isEmpty());
        app.closeAll();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(login).isEmpty());
    }

    @Test
    public void newUserJoinsAndVerifiesThePinTheServerIssued() {
        String code = registrationForm();
        submitNumber("771000001");
        app.waitFor("confirm dialog", () -> app.dialog() != null);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);

        app.waitForScreen(JoinZangiFragment.class);
        app.type(R.id.join_pin_code, "secret1");
        app.type(R.id.reenter_password, "secret1");
        app.click(R.id.button_join_zangi);

        app.waitForScreen(FirstLoginVerifyFragment.class);
        // The server keys PINs by the full number, code digits plus local part, e.g.
        // "374771000001".
        String number = code + "771000001";
        // Joining has the server send the PIN: it is there without asking again.
        app.waitFor("PIN issued", () -> app.server.getPin(number) != null);
        String pin = app.server.getPin(number);

        // Adding 1 modulo 10000 and padding to four digits always yields a different PIN, e.g.
        // "0042" becomes "0043" and "9999" becomes "0000"; this assumes a numeric PIN.
        app.type(R.id.verify_pin_number_first_first_login, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        app.click(R.id.continue_verify_button_first_first_login);
        app.waitFor("refusal", () -> app.string(R.string.invalid_pin_resset_password).equals(app.latestToast()));
        // After the refusal the verify screen must still be present, not replaced.
        assertNotNull(app.screen(FirstLoginVerifyFragment.class));

        app.type(R.id.verify_pin_number_first_first_login, pin);
        app.click(R.id.continue_verify_button_first_first_login);
        app.waitForScreen(HomeTabsFragment.class);
        assertTrue(app.top() instanceof HomeActivity);
    }

    @Test
    public void existingUserSignsInWithNumberAndPassword() throws Exception {
        String code = registrationForm();
        app.existingUser(code + "771000002", "secret2");
        submitNumber("771000002");
        app.waitForScreen(SignInScreen.class);

        app.click(R.id.button_enter_zangi);
        // With the password field empty, the refusal dialog carries the activation_zip_code text,
        // and is dismissed before typing.
        app.waitFor("empty field refused", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.activation_zip_code)));
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);

        app.type(R.id.pin_code, "wrong22");
        app.click(R.id.button_enter_zangi);
        app.waitFor("wrong password error", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.password_not_correct_invalid)));
        // Held by reference so that the answer after the pause goes to this dialog rather than
        // whatever app.dialog() returns then.
        AlertDialog error = app.dialog();
        // The chat server may also refuse the stored wrong password: the app then shows sign-in again.
        app.settle(1500);
        app.answer(error, DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(SignInScreen.class);

        app.type(R.id.pin_code, "secret2");
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
    }

    @Test
    public void forgottenPasswordIsResetWithAPin() throws Exception {
        String code = registrationForm();
        String number = code + "771000003";
        app.existingUser(number, "secret3");
        submitNumber("771000003");
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "forgot3");
        app.click(R.id.button_enter_zangi);
        app.waitFor("wrong password error", () -> app.dialog() != null);
        AlertDialog error = app.dialog();
        app.settle(1500);
        // The negative button on the wrong-password error starts the forgotten-password path,
        // which asks to approve the number.
        app.answer(error, DialogInterface.BUTTON_NEGATIVE);
        app.waitFor("approve number", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.approve_number)));
        // Recorded before approving, so the wait below accepts only a newly issued PIN; a null
        // here still works, since equals(null) is false.
        String before = app.server.getPin(number);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);

        app.waitForScreen(EnterPinFragment.class);
        app.waitFor("PIN issued", () -> app.server.getPin(number) != null && !app.server.getPin(number).equals(before));
        app.type(R.id.verify_pin_number, app.server.getPin(number));
        app.click(R.id.continue_verify_button);

        app.waitForScreen(ForgotPasswordFragment.class);
        app.type(R.id.join_new_pin_code, "newpass3");
        app.type(R.id.reenter_password, "newpass3");
        app.click(R.id.button_done_zangi);
        app.waitForScreen(HomeTabsFragment.class);

        // Checked against the server: the new password signs in and the old one no longer does.
        assertTrue(app.canSignIn(number, "newpass3"));
        assertFalse(app.canSignIn(number, "secret3"));
    }

    @Test
    public void relaunchAfterLoginGoesStraightHomeAndSwitchesTabs() throws Exception {
        String code = registrationForm();
        app.existingUser(code + "771000004", "secret4");
        submitNumber("771000004");
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "secret4");
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
        // The relaunch is only meaningful once sign-in has stored continue=true, so the test waits
        // for it before closing.
        app.waitFor("continue set", () -> NotificationEngine.getInstance2().getPreferences().getBoolean("continue", false));

        app.closeAll();
        // Closing every activity and starting a fresh process before launch makes the app start as
        // Android would after a restart.
        app.freshProcess();
        app.launch();
        app.waitForScreen(HomeTabsFragment.class);
        assertTrue(app.top() instanceof HomeActivity);
        assertEquals(null, app.screen(RegistrationScreen.class));

        TabHost tabs = app.view(R.id.tabhost);
        android.support.v4.view.ViewPager pager = app.view(R.id.pager);
        // Tabs are visited out of order, 0, 1, 3, 4, 2, so that each switch must move the pager to
        // the matching item rather than just the next one.
        for (int tab : new int[] {0, 1, 3, 4, 2}) {
            tabs.setCurrentTab(tab);
            app.settle(100);
            assertEquals(tab, pager.getCurrentItem());
        }
        // Confirms the tab widget actually built its tabs, not just that the pager followed
        // indices.
        assertNotEquals(0, tabs.getTabWidget().getTabCount());
    }
}
