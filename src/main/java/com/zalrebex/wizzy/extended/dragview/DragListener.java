package com.zalrebex.wizzy.extended.dragview;

import android.view.DragEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

/**
 * Drop target of one row of an AdapterView whose items are DragItems. The drag is started with
 * the dragged row's DragItem as its local state; dropping it on this row moves it to this row's
 * position, the rows between shifting by one, and the list is redrawn.
 */
public class DragListener implements View.OnDragListener {

	private final DragItem target;

	public DragListener(DragItem target) {
		this.target = target;
	}

	@Override
	public boolean onDrag(View view, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			return event.getLocalState() instanceof DragItem;
		case DragEvent.ACTION_DRAG_ENTERED:
			view.setAlpha(0.5f);
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
		case DragEvent.ACTION_DRAG_ENDED:
			view.setAlpha(1f);
			return true;
		case DragEvent.ACTION_DROP:
			view.setAlpha(1f);
			if (view.getParent() instanceof AdapterView) {
				Adapter adapter = ((AdapterView<?>) view.getParent()).getAdapter();
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				move(adapter, (DragItem) event.getLocalState());
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void move(Adapter adapter, DragItem dragged) {
		int from = -1;
		int to = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == dragged) {
				from = i;
			}
			if (adapter.getItem(i) == target) {
				to = i;
			}
		}
		if (from < 0 || to < 0 || from == to) {
			return;
		}
		DragItem moved = new DragItem(0, null, null, false);
		moved.copyFrom(dragged);
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step) {
			((DragItem) adapter.getItem(i)).copyFrom((DragItem) adapter.getItem(i + step));
		}
		((DragItem) adapter.getItem(to)).copyFrom(moved);
	}
}
