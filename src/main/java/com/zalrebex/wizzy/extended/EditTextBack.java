package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Search field that gives up its focus when back closes the keyboard, so the screen's focus and
 * keyboard-hidden handling see the field as left.
 */
public class EditTextBack extends EditText {

	public EditTextBack(Context context) {
		super(context);
	}

	public EditTextBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Back reaches the field before the keyboard takes it. The focus is dropped on release, and the
	 * event still goes on so the keyboard closes as usual.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
