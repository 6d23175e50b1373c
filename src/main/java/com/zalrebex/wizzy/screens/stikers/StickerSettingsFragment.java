/*
 * Lists the downloaded sticker buckets as DragItems, in the order the sticker service returns
 * them, each with an icon decoded from file, a name and a shown mark. A tap flips an item's mark
 * in the shared items list, and a long press starts a drag that carries the item as its local
 * state. onPause writes each item's list position back as the bucket's order and its mark as its
 * shown flag, so the items list is the only state linking the view to the store.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.extended.dragview.DragItem;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.services.StickerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed sticker packs as a list: a tap shows or hides a pack in the chat's sticker panel, a long
 * press drags it to another place. The list's order and marks are stored when the screen pauses.
 */
public class StickerSettingsFragment extends Fragment {
	private final StickerService stickerService = NotificationEngine.getInstance2().getStickerService();
	private final List<DragItem> items = new ArrayList<DragItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView runs again whenever the view is recreated, and without this clear every
		// bucket would be listed twice.
		items.clear();
		for (ConversationItem bucket : stickerService.getStickerBuckets()) {
			// Buckets that are not downloaded stay out of the list, so onPause never rewrites
			// their order or shown flag.
			if (bucket.isDownloaded()) {
				String icon = stickerService.getBucketIconPath("" + bucket.getBucketId());
				// BitmapFactory.decodeFile returns null when the icon file is missing or can't be
				// decoded, so the item may hold no bitmap.
				items.add(new DragItem(bucket.getBucketId(), BitmapFactory.decodeFile(icon), bucket.getName(), bucket.isShown()));
			}
		}
		final StickerSettingsListAdapter adapter = new StickerSettingsListAdapter(getActivity(), items);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DragItem item = items.get(position);
				item.setChecked(!item.isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns whether the drag started; a true result consumes the long press, so no
				// item click follows it.
				return view.startDrag(null, new View.DragShadowBuilder(view), items.get(position), 0);
			}
		});
		return list;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list index becomes the stored order, so the first row gets 0 and the third gets 2.
		for (int i = 0; i < items.size(); i++) {
			ConversationItem bucket = stickerService.getBucket(items.get(i).getId());
			bucket.setOrder(i);
			bucket.setShown(items.get(i).isChecked());
			stickerService.updateBucket(bucket);
		}
	}
}
