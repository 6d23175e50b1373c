/*
 * An ImageButton that, when a touch is released, asks the current activity to handle a back key
 * press through BaseFragmentActivity.processKeyDown, then lets normal touch handling go on.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;

public class ZangiBackButton extends ImageButton {

	public ZangiBackButton(Context context) {
		super(context);
	}

	public ZangiBackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZangiBackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// The object from ZangiMainApplication.getContext() is cast to BaseFragmentActivity, so it
		// must be one at release time. The key code argument is KEYCODE_BACK, while the KeyEvent
		// itself carries KEYCODE_UNKNOWN.
		case MotionEvent.ACTION_UP:
			((BaseFragmentActivity) ZangiMainApplication.getContext()).processKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
