package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hold-to-record button of the voice panel. Every touch goes to the listener given with
 * setTouchListener (none: touches are ignored), with this view as its source. A press arms the
 * button (isRecord true); moveStateDrawing, called on each move, disarms it while the finger is
 * outside the button, so lifting there cancels the recording. While recording, a ring around the
 * button follows the recorder's loudness and an arc counts the seconds of the current minute.
 */
public class ProgressRecorder extends View {

	private static final long REFRESH_MS = 50;
	private static final float MAX_AMPLITUDE = 32767f;
	private static final int ARMED_COLOR = 0xFF2196F3;
	private static final int CANCEL_COLOR = 0xFF9E9E9E;

	private boolean record = true;
	private boolean recording;
	private long recordStart;
	private float level;
	private float touchX;
	private float touchY;
	private int buttonAlpha = 255;
	private MediaRecorder mediaRecorder;
	private OnTouchListener touchListener;

	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (!recording) {
				return;
			}
			level = 0;
			if (mediaRecorder != null) {
				try {
					level = Math.min(1f, mediaRecorder.getMaxAmplitude() / MAX_AMPLITUDE);
				} catch (RuntimeException e) {
					// The recorder is not started yet or already released.
				}
			}
			invalidate();
			postDelayed(this, REFRESH_MS);
		}
	};

	public ProgressRecorder(Context context) {
		super(context);
		init();
	}

	public ProgressRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		levelPaint.setColor(0x442196F3);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		arcPaint.setColor(0xFFF44336);
	}

	public boolean isRecord() {
		return record;
	}

	public void startRecord() {
		recording = true;
		recordStart = SystemClock.uptimeMillis();
		removeCallbacks(refresh);
		post(refresh);
	}

	/**
	 * Ends the drawing of a recording; isRecord keeps the answer of the last move.
	 */
	public void stopRecord() {
		recording = false;
		removeCallbacks(refresh);
		level = 0;
		invalidate();
	}

	/**
	 * Armed while the last touch point lies on the button.
	 */
	public void moveStateDrawing() {
		record = touchX >= 0 && touchY >= 0 && touchX <= getWidth() && touchY <= getHeight();
		invalidate();
	}

	/**
	 * The recorder whose loudness is drawn; null stops reading it.
	 */
	public void setMediaRecorder(MediaRecorder mediaRecorder) {
		this.mediaRecorder = mediaRecorder;
	}

	/**
	 * 0 to 255; the screens dim the button to 127 while it is blocked.
	 */
	public void setButtonAlpha(int alpha) {
		buttonAlpha = alpha;
		invalidate();
	}

	public void setTouchListener(OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			record = true;
		}
		if (touchListener != null) {
			return touchListener.onTouch(this, event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float outer = Math.min(cx, cy) - arcPaint.getStrokeWidth();
		float inner = outer * 2 / 3;
		if (recording) {
			canvas.drawCircle(cx, cy, inner + (outer - inner) * level, levelPaint);
			float sweep = 360f * ((SystemClock.uptimeMillis() - recordStart) % 60000) / 60000;
			arcBounds.set(cx - outer, cy - outer, cx + outer, cy + outer);
			canvas.drawArc(arcBounds, -90, sweep, false, arcPaint);
		}
		buttonPaint.setColor(record ? ARMED_COLOR : CANCEL_COLOR);
		buttonPaint.setAlpha(buttonAlpha);
		canvas.drawCircle(cx, cy, inner, buttonPaint);
	}
}
