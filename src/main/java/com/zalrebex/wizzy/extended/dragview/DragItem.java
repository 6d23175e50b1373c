package com.zalrebex.wizzy.extended.dragview;

import android.graphics.Bitmap;

/**
 * One row of a list reordered by dragging: the sticker package's id, its icon and title, and
 * whether it is shown. A drop moves these values between the items of the list (see
 * DragListener), so the list's objects keep their places while their contents change order.
 */
public class DragItem {

	private int id;
	private Bitmap bitmap;
	private String title;
	private boolean checked;

	public DragItem(int id, Bitmap bitmap, String title, boolean checked) {
		this.id = id;
		this.bitmap = bitmap;
		this.title = title;
		this.checked = checked;
	}

	public int getId() {
		return id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	void copyFrom(DragItem other) {
		id = other.id;
		bitmap = other.bitmap;
		title = other.title;
		checked = other.checked;
	}
}
