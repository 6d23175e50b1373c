/*
 * Drives the app from launch through registration, the country list, sign-in, every home tab, the
 * language dialog and settings, on a 360 by 740 dp portrait screen drawn with native graphics, and
 * checks each screen it reaches. touch finds a view's middle in window coordinates and asserts
 * that hit, a walk of the view tree from the topmost child down, lands on that same view. Only
 * then does it send a down and up pair to the decor view. checkScreen draws one frame and hands
 * the decor view to check, which recurses through the visible views and asserts size, placement
 * and an unobstructed middle for each control.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.wizzy.screens.settings.callrates.SettingsFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screens near the start on a phone of 360 by 740 dp, drawn for real: each is reached by touch from the
 * launcher, and every control and text it shows has a size, lies on the screen and takes the touch at its place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w360dp-h740dp-port")
public class PhoneScreenTest {
    // A new driver is made in start for every test and stopped in stop; every helper below reads
    // the top activity's window through it.
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws InterruptedException {
        // commit writes synchronously, so the cleared preferences are on disk before the driver
        // stops.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Thread.sleep(1500);
        app.stop();
    }

    @Test
    public void screensFromTheStartFitThePhoneAndTakeTouches() throws Exception {
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        // The label is read only once it starts with "(+", so the substring below always finds the
        // code between "(+" and ")".
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        // For a label "(+49)", substring(2, 4) gives "49", so the account is the country code
        // followed by the same local number that is typed on the form later.
        app.existingUser(label.substring(2, label.indexOf(')')) + "771000020", "secret20");
        checkScreen("registration");
        touch(R.id.country_clickable_layout);
        app.waitForScreen(CountryListScreen.class);
        checkScreen("country list");
        // Leaves the list with the back key rather than by touch, so the registration screen is
        // checked again when it returns.
        app.top().onBackPressed();
        app.waitForScreen(RegistrationScreen.class);

        app.type(R.id.number_place_holder, "771000020");
        touch(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        checkScreen("sign-in");
        app.type(R.id.pin_code, "secret20");
        touch(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);

        TabHost tabs = app.view(R.id.tabhost);
        // Each tab is reached through its tab widget child, so the tap must land on the tab view
        // itself; settle gives the switch time before the screen is checked.
        for (int tab = 0; tab < tabs.getTabWidget().getTabCount(); tab++) {
            touch(tabs.getTabWidget().getChildTabViewAt(tab));
            app.settle(300);
            checkScreen("home tab " + tab);
        }
        touch(R.id.change_language);
        app.waitFor("language dialog", () -> app.dialog() != null);
        // The dialog has its own window, so its decor view serves as both the bounds and the root
        // for check.
        View dialog = app.dialog().getWindow().getDecorView();
        check("language dialog", dialog, dialog, false);
        // Dismissed directly, because touch only sends events to the top activity's window and not
        // to the dialog's.
        app.dialog().dismiss();
        touch(R.id.about_zangi);
        app.waitForScreen(SettingsFragment.class);
        checkScreen("settings");
    }

    /** Taps the view in the middle, as a finger does: the event goes to the window, which hands it on. */
    private void touch(int id) {
        touch(app.view(id));
    }

    private void touch(View view) {
        // A frame is drawn first, so a pager's scroll has moved on before any position is read.
        frame();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Half sizes are taken as floats: a 75 by 40 view at (10, 200) is tapped at (47.5, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = app.top().getWindow().getDecorView();
        assertTrue("nothing to touch: " + describe(view), view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // The hit walk gets the truncated point, e.g. 47.5 becomes 47, while both events keep the
        // float point.
        View hit = hit(window, (int) x, (int) y);
        // Fails when another view, or none at all, would take the tap, e.g. a transparent
        // clickable overlay lying over the button.
        assertTrue("touch taken by " + describe(hit) + ": " + describe(view), hit == view);
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time and point and are 50 ms apart, so the view gets a
        // short tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.settle(300);
    }

    /** Draws the window as the screen's next frame does (a pager's scroll moves on while it is drawn). */
    private void frame() {
        View window = app.top().getWindow().getDecorView();
        // A full-window ARGB bitmap backs a throwaway canvas; only the side effects of drawing
        // matter, and the pixels are discarded.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        app.settle(50);
    }

    /** Every control and text shown has a size, lies inside the window (or a scrolling parent) and is on top at its middle. */
    private void checkScreen(String screen) {
        app.settle(300);
        frame();
        View window = app.top().getWindow().getDecorView();
        check(screen, window, window, false);
    }

    private void check(String screen, View window, View view, boolean scrolls) {
        // Hidden views and the tab host's content area are left out, together with everything
        // under them.
        if (!view.isShown() || view.getId() == android.R.id.tabcontent) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // With a window 1080 px wide, a view starting at x = 1080 or ending at x = 0 is skipped
        // along with its subtree; a view that is only partly on screen is still checked.
        if (at[0] >= window.getWidth() || at[0] + view.getWidth() <= 0) {
            return; // a page of a pager that is not the one shown
        }
        // A view counts as a control when it has a click listener or is a TextView with text; &&
        // binds tighter than ||. Containers with neither are only walked into.
        boolean control = view.hasOnClickListeners() || view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (control) {
            assertTrue(screen + ": 0 px " + describe(view), view.getWidth() > 0 && view.getHeight() > 0);
            // Inside means the whole rectangle lies within the window, with its edges allowed to
            // touch the window's edges.
            boolean inside = at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth()
                    && at[1] + view.getHeight() <= window.getHeight();
            // Under a scrolling parent a control may lie past the window edge, since it can be
            // scrolled into view.
            assertTrue(screen + ": off the screen " + describe(view), scrolls || inside);
            // Only controls with listeners that lie wholly on screen get the hit test, because a
            // control that is partly off screen may have its middle outside the window.
            if (view.hasOnClickListeners() && inside) {
                View hit = hit(window, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
                assertTrue(screen + ": covered by " + describe(hit) + ": " + describe(view), hit == view);
            }
        }
        if (view instanceof ViewGroup) {
            // Once true, scrolls stays true for the whole subtree below a ScrollView, list or
            // pager.
            boolean inner = scrolls || view instanceof ScrollView || view instanceof AbsListView || view instanceof ViewPager;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                check(screen, window, group.getChildAt(i), inner);
            }
        }
    }

    /** The view a touch at the point reaches: the topmost clickable one, children before their parent. */
    private static View hit(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Right and bottom edges are exclusive: a 100 px wide view at x = 0 takes x = 99 but not x
        // = 100.
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first because later children draw on top; the first
            // clickable hit found wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = hit(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // A view that is not clickable, with no clickable child under the point, returns null so
        // that its parent may take the touch.
        return view.isClickable() ? view : null;
    }

    private static String describe(View view) {
        if (view == null) {
            return "nothing";
        }
        // A view without an id prints "(no id)" instead of a resource lookup, which would throw
        // for a missing name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "(no id)";
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.getClass().getSimpleName() + " " + id + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
    }
}
