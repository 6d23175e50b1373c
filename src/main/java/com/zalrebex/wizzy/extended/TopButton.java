/*
 * A Button with light-gray 14sp text that plays one animation when pressed and another when
 * released or cancelled. dispatchTouchEvent sets the pressed flag and starts animDown or animUp.
 * The end listener on animDown reads that flag and chains animUp1 only while the finger is still
 * down. The event is always passed on afterwards, so normal button behaviour is kept.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalrebex.wizzy.R;

public class TopButton extends Button {

	private Animation animUp;
	private Animation animDown;
	private Animation animUp1;

	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and read by animDown's end listener.
	 */
	private boolean pressed = false;

	private Resources resources;
	
	public TopButton(Context context) {
		super(context);
		this.resources = context.getResources();
		initAnim();
	}

	public TopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.resources = context.getResources();
		initAnim();
	}

	public TopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.resources = context.getResources();
		initAnim();
	}

	/**
	 * Reads resources for the text colour, so each constructor must set resources before calling
	 * this.
	 */
	private void initAnim() {
		setTextColor(resources.getColor(R.color.color_light_gray));
		setTextSize(14);
		animDown = AnimationUtils.loadAnimation(getContext(),R.anim.alpha_anim_down);
		animDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The down animation hands over to animUp1 only while the press lasts, so a
				// released button is left to animUp.
				if (pressed) {
					startAnimation(animUp1);
				}
			}
		});

		animUp = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up);
		animUp1 = AnimationUtils.loadAnimation(getContext(),R.anim.alpha_anim_up_after_down);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			startAnimation(animDown);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			startAnimation(animUp);
		}
		// The animation starts before the event reaches the superclass, and the result of super
		// decides whether the touch is consumed.
		return super.dispatchTouchEvent(event);
	}
}
