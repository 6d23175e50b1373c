package com.zalrebex.wizzy.extended.dragndrop;

/**
 * Told by DragNDropListView where a dragged row was dropped; both are item positions, header rows
 * not counted.
 */
public interface DropListener {
	void onDrop(int from, int to);
}
