/*
 * A count-down timer that writes the whole seconds remaining into a TextView on every tick and
 * passes the finish event to the subclass's onFinished.
 */
package com.zalrebex.wizzy;

import android.os.CountDownTimer;
import android.widget.TextView;

public abstract class TextCountDownTimer extends CountDownTimer {

    private TextView textView;
    public TextCountDownTimer(long startTime, long interval, TextView tview) {
        super(startTime, interval);
        textView = tview;
    }

    public abstract void onFinished();
    
    @Override
    public void onFinish() {
    	onFinished();
    }
  
    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 2999 ms shows "2".
        textView.setText(""+ millisUntilFinished / 1000);
    }
}
