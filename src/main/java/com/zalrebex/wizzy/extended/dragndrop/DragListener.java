package com.zalrebex.wizzy.extended.dragndrop;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a drag in a DragNDropListView: the row view at the start and the end of the drag, and
 * each change of the position the dragged item would be dropped at.
 */
public interface DragListener {
	void onStartDrag(View itemView);

	void onStopDrag(View itemView);

	void onPositionChanged(int itemIndex, int position, ListView listView);
}
