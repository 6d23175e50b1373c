/*
 * Builds a bottom playback bar in code and drives it from a MediaPlayerControl. show attaches it
 * to the anchor, refreshes buttons and times, starts progressTask, which redraws about once a
 * second in step with the playback position, and starts hideTask, which detaches the bar after 3
 * s; hide stops both tasks. The seek bar maps 0..1000 onto the duration, and dragging stops the
 * timed updates so they do not fight the user's thumb.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback bar laid over the bottom of an anchor view: play/pause, elapsed time, seek bar and
 * duration. show() adds it to the anchor and hides it again after 3 s without use.
 */
public class VideoControllerView extends FrameLayout {

	/**
	 * What the bar drives; times are in milliseconds.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		void toggleFullScreen();
	}

	private static final int SHOW_TIMEOUT_MS = 3000;
	/**
	 * Resolution of the seek bar: one step is a thousandth of the duration, whatever the video's
	 * length.
	 */
	private static final int SEEK_MAX = 1000;

	private MediaPlayerControl player;
	private ViewGroup anchor;
	/**
	 * True while the user holds the seek thumb; progressTask then leaves the bar alone.
	 */
	private boolean dragging;
	private final ImageButton pauseButton;
	private final SeekBar seekBar;
	private final TextView currentTime;
	private final TextView endTime;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			// Once the bar is detached the task stops rescheduling itself.
			if (getParent() == null) {
				return;
			}
			if (!dragging) {
				setProgress();
			}
			// Waits until the next whole second of playback: at position 12340 ms the remainder is
			// 340, so the next tick comes in 660 ms.
			postDelayed(this, 1000 - (player == null ? 0 : player.getCurrentPosition() % 1000));
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xCC000000);

		pauseButton = new ImageButton(context);
		pauseButton.setBackgroundColor(Color.TRANSPARENT);
		pauseButton.setImageResource(android.R.drawable.ic_media_play);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updatePausePlay();
				// Restarts the 3 s hide timer so the bar stays while it is being used.
				show();
			}
		});
		currentTime = newTimeView(context);
		endTime = newTimeView(context);
		seekBar = new SeekBar(context);
		seekBar.setMax(SEEK_MAX);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (player == null || !fromUser) {
					return;
				}
				// Long math avoids int overflow: a duration over about 35 minutes times a progress
				// near 1000 passes the int range. Progress 250 of a 200000 ms video seeks to 50000
				// ms.
				int position = (int) ((long) player.getDuration() * progress / SEEK_MAX);
				player.seekTo(position);
				currentTime.setText(formatTime(position));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				// The bar must not vanish under the finger; onStopTrackingTouch rearms the timer
				// through show.
				removeCallbacks(hideTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				setProgress();
				updatePausePlay();
				show();
			}
		});

		bar.addView(pauseButton);
		bar.addView(currentTime);
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(endTime);
		addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	private static TextView newTimeView(Context context) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setTextSize(12);
		view.setPadding(8, 0, 8, 0);
		view.setText(formatTime(0));
		return view;
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on.
	 */
	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// 3725000 ms gives 3725 s, so "1:02:05"; 125000 ms gives "2:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
	}

	/**
	 * The view the bar is laid over; a bar on screen moves to the new anchor.
	 */
	public void setAnchorView(ViewGroup anchor) {
		boolean showing = getParent() != null;
		// Only a showing bar moves; with the same anchor it is neither removed nor added again.
		if (showing && anchor != this.anchor) {
			((ViewGroup) getParent()).removeView(this);
		}
		this.anchor = anchor;
		if (showing && getParent() == null) {
			anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Shows the bar for 3 s; each call restarts the time.
	 */
	public void show() {
		if (anchor == null) {
			return;
		}
		if (getParent() == null) {
			anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (player != null) {
			pauseButton.setEnabled(player.canPause());
			// Seeking is allowed when the player supports either direction.
			seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
		}
		setProgress();
		updatePausePlay();
		removeCallbacks(progressTask);
		post(progressTask);
		removeCallbacks(hideTask);
		postDelayed(hideTask, SHOW_TIMEOUT_MS);
	}

	private void hide() {
		removeCallbacks(progressTask);
		removeCallbacks(hideTask);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * Shows pause while the player plays and play otherwise.
	 */
	public void updatePausePlay() {
		// Without a player the button shows play.
		boolean playing = player != null && player.isPlaying();
		pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void setProgress() {
		if (player == null) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (duration > 0) {
			// Position 30000 of 120000 ms gives progress 250; a duration of zero or less leaves
			// the thumb where it was.
			seekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
		}
		// The buffer percent is scaled to the same 0..1000 range, so 40 becomes 400.
		seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
		currentTime.setText(formatTime(position));
		endTime.setText(formatTime(duration));
	}

	/**
	 * A touch on the empty part of the bar's area hides it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hide();
		}
		// Touches are always consumed so they do not reach the anchor beneath.
		return true;
	}
}
