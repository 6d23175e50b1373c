/*
 * Drags start in onInterceptTouchEvent: a down on a row's handle makes startDrag snapshot that row
 * into dragImage and record where the drag began. Once dragging is set, onTouchEvent takes every
 * later event: moves update dragY and currentPosition and scroll near the edges, and up or cancel
 * end the drag. dispatchDraw paints the snapshot over the rows at the finger. Positions given to
 * the listeners have the header count subtracted.
 */
package com.zalrebex.wizzy.extended.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrebex.wizzy.R;

/**
 * List whose item rows are reordered by dragging their handle (the row's view with id move_icon).
 * While the finger moves, a picture of the row follows it and the list scrolls near its top and
 * bottom edges; on release the drop listener gets the item's old and new position. Header and
 * footer rows are neither dragged nor dropped on.
 */
public class DragNDropListView extends ListView {

	/**
	 * Pixels scrolled per move event while the finger is in the top or bottom band.
	 */
	private static final int SCROLL_STEP = 16;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;

	/**
	 * True from a successful startDrag until the next up or cancel; onTouchEvent passes events on
	 * to ListView only while this is false.
	 */
	private boolean dragging;
	private View dragRow;
	private Bitmap dragImage;
	/**
	 * Distance from the dragged row's top to the finger, so the picture keeps the grip point:
	 * finger at 130 on a row whose top is 100 gives 30, and a later finger at 250 draws the
	 * picture at 220.
	 */
	private int touchOffset;
	private int dragY;
	/**
	 * Adapter positions, headers included; currentPosition always stays within
	 * firstItem()..lastItem().
	 */
	private int startPosition;
	private int currentPosition;
	/**
	 * Alpha 200 of 255 lets the rows under the picture show through.
	 */
	private final Paint imagePaint = new Paint();
	private final Rect handleRect = new Rect();

	public DragNDropListView(Context context) {
		super(context);
		imagePaint.setAlpha(200);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imagePaint.setAlpha(200);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	private int firstItem() {
		return getHeaderViewsCount();
	}

	/**
	 * With 2 headers, 10 items and 1 footer, getCount() is 13, so items span positions 2 to 11.
	 */
	private int lastItem() {
		return getCount() - getFooterViewsCount() - 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Claiming the down sends the rest of the gesture to onTouchEvent, away from the row's
		// children.
		if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) event.getX(), (int) event.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Starts a drag when the point lies on the handle of an item row.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || position < firstItem() || position > lastItem()) {
			return false;
		}
		// getChildAt takes an index among the visible rows, not an adapter position.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.move_icon);
		if (handle == null) {
			return false;
		}
		handle.getDrawingRect(handleRect);
		// The drawing rect is in the handle's own coordinates and is moved into the list's to
		// compare with the touch point.
		offsetDescendantRectToMyCoords(handle, handleRect);
		// A row of zero width or height cannot be made into a bitmap.
		if (!handleRect.contains(x, y) || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}
		dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragImage));
		dragging = true;
		dragRow = row;
		touchOffset = y - row.getTop();
		dragY = y;
		startPosition = position;
		currentPosition = position;
		if (dragListener != null) {
			dragListener.onStartDrag(row);
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging) {
			return super.onTouchEvent(event);
		}
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			int position = pointToPosition((int) event.getX(), y);
			// Below the last visible row pointToPosition finds nothing, so that area counts as the
			// last item.
			if (position == INVALID_POSITION && getChildCount() > 0 && y >= getChildAt(getChildCount() - 1).getBottom()) {
				position = lastItem();
			}
			if (position != INVALID_POSITION) {
				// Clamping keeps header and footer rows from being drop targets.
				position = Math.max(firstItem(), Math.min(lastItem(), position));
				if (position != currentPosition) {
					currentPosition = position;
					if (dragListener != null) {
						dragListener.onPositionChanged(startPosition - firstItem(), currentPosition - firstItem(), this);
					}
				}
			}
			// Bands are one eighth of the height: with a height of 800, y below 100 scrolls up and
			// y above 700 scrolls down.
			if (y < getHeight() / 8) {
				smoothScrollBy(-SCROLL_STEP, 0);
			} else if (y > getHeight() * 7 / 8) {
				smoothScrollBy(SCROLL_STEP, 0);
			}
			// Redraws so dispatchDraw paints the picture at the new dragY.
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (dragListener != null) {
				dragListener.onStopDrag(dragRow);
			}
			dragRow = null;
			dragImage.recycle();
			dragImage = null;
			// A cancel ends the drag without a drop.
			if (event.getAction() == MotionEvent.ACTION_UP && dropListener != null) {
				dropListener.onDrop(startPosition - firstItem(), currentPosition - firstItem());
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the picture lies on top of the rows.
		super.dispatchDraw(canvas);
		if (dragging && dragImage != null) {
			canvas.drawBitmap(dragImage, 0, dragY - touchOffset, imagePaint);
		}
	}
}
