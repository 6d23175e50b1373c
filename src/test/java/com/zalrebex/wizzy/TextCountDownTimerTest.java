/*
 * Checks that TextCountDownTimer shows the whole seconds left in its view and calls onFinished at
 * the end, by moving the main looper's clock by hand.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextCountDownTimerTest {

    @Test
    public void showsWholeSecondsLeftThenFinishes() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // An array so the anonymous subclass can set the flag.
        final boolean[] finished = {false};
        new TextCountDownTimer(3000, 1000, view) {
            @Override
            public void onFinished() {
                finished[0] = true;
            }
        }.start();
        // The first tick runs at once and shows all 3 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", view.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2", view.getText().toString());
        // 2500 ms in total: one whole second is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("1", view.getText().toString());
        // 3500 ms in total, past the 3000 ms span, so the timer has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(finished[0]);
    }
}
