/*
 * Checks that sliding a finger off a ProgressRecorder cancels its press and that the next press
 * inside arms it again.
 */
package com.zalrebex.wizzy.extended;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressRecorderTest {

    /**
     * Holds isRecord as read at the release of the latest gesture.
     */
    private final boolean[] armedOnRelease = new boolean[1];

    @Test
    public void slidingOffTheButtonCancelsAndNextPressArmsAgain() {
        ProgressRecorder button = new ProgressRecorder(RuntimeEnvironment.getApplication());
        // A 100 by 100 button, so x 60 lies inside it and x 300 outside.
        button.layout(0, 0, 100, 100);
        button.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each move lets the button update its state; each release records whether it is
                // still armed.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ((ProgressRecorder) v).moveStateDrawing();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    armedOnRelease[0] = ((ProgressRecorder) v).isRecord();
                }
                return true;
            }
        });

        // Released at x 300, off the button, so the press is cancelled.
        gesture(button, 300);
        assertFalse(armedOnRelease[0]);
        // Released at x 60, inside, so the cancel above does not carry over to this press.
        gesture(button, 60);
        assertTrue(armedOnRelease[0]);
    }

    /**
     * Presses at the centre (50, 50), moves to releaseX on the same row, then releases there.
     */
    private static void gesture(View button, float releaseX) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, releaseX, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, releaseX, 50, 0));
    }
}
