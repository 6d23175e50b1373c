package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Root layout that tells its listener when the soft keyboard opens or closes. After each layout of
 * the window, delta is the part of the root view's height that the visible frame leaves out, in
 * pixels: the keyboard plus any system bars. The keyboard counts as shown above 100 px.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

	public interface KeyboardVisibilityListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private static final int KEYBOARD_MIN_DELTA = 100;

	/**
	 * Set anew on every layout; listeners may change it, the next layout measures it again.
	 */
	public int delta;

	private KeyboardVisibilityListener listener;
	private boolean keyboardShown;
	private int lastDelta;
	private final Rect visibleFrame = new Rect();

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			getWindowVisibleDisplayFrame(visibleFrame);
			int newDelta = getRootView().getHeight() - visibleFrame.height();
			boolean shown = newDelta > KEYBOARD_MIN_DELTA;
			// Reported on a change of state, and again when an open keyboard changes its height.
			boolean changed = shown != keyboardShown || (shown && newDelta != lastDelta);
			keyboardShown = shown;
			lastDelta = newDelta;
			delta = newDelta;
			if (changed && listener != null) {
				if (shown) {
					listener.onKeyboardShown();
				} else {
					listener.onKeyboardHidden();
				}
			}
		}
	};

	public SoftKeyboardHandledLinearLayout(Context context) {
		super(context);
	}

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(KeyboardVisibilityListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDetachedFromWindow();
	}
}
