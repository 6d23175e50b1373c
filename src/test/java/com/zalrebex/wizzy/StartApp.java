/*
 * Runs the app once for a person to look at, only when the system property wizzy.start is true. It
 * launches through AppDriver and lets it run for wizzy.wait milliseconds. It then prints the
 * server URL, the top activity's class, every shown non-empty text in its view tree in depth-first
 * order, and the open dialog's text if there is one. The driver is stopped even when a step
 * throws.
 */
package com.zalrebex.wizzy;

import static org.junit.Assume.assumeTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app (README: {@code mvn -q test -Dtest=StartApp -Dwizzy.start=true}): the stand-in server, then
 * the manifest's launcher intent under Robolectric, and prints the texts the screen shows. Skipped in the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only for a property equal to "true" ignoring case, and a
        // failed assumption makes JUnit report the test as skipped.
        assumeTrue(Boolean.getBoolean("wizzy.start"));
        AppDriver app = new AppDriver();
        try {
            app.launch();
            // Long.getLong falls back to 3000 ms when the property is absent or not a number.
            app.settle(Long.getLong("wizzy.wait", 3000));
            System.out.println("Stand-in server: " + app.serverUrl);
            System.out.println("Screen: " + app.top().getClass().getSimpleName());
            print(app.top().getWindow().getDecorView());
            AlertDialog dialog = app.dialog();
            if (dialog != null) {
                System.out.println("Dialog: " + app.dialogText(dialog));
            }
        } finally {
            app.stop();
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so returning here prunes the
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
