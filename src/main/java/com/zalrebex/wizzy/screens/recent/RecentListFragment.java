/*
 * Holds the recent calls list. In onCreate it builds an avatar loader sized to the theme's list
 * row height and a RecentAdapter that is given this fragment, then attaches the adapter as the
 * list's data. The host reaches the loader and adapter through the getters and supplies the click
 * handlers, which are only stored until onViewCreated puts them on the list view.
 */
package com.zalrebex.wizzy.screens.recent;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.RecentAdapter;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;

/**
 * The recent calls list inside the recents tab. The click handlers come from the host and take
 * effect in onViewCreated, so set them before the view is created.
 */
public class RecentListFragment extends ListFragment {
    private AvatarImageLoader imageLoader;
    private RecentAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /** The theme's preferred list row height in pixels, used as the avatar size. */
    private int getListItemHeight() {
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dimension is converted with the display's metrics and truncated: a 64dp row at
        // density 2.0 gives 128 pixels.
        return (int) tv.getDimension(metrics);
    }

    /**
     * Null until onCreate has run, and the same holds for the adapter below.
     */
    public AvatarImageLoader getImageLoader() {
        return imageLoader;
    }

    public RecentAdapter getRecentAdapter() {
        return adapter;
    }

    /**
     * Only stored here; a handler set after onViewCreated reaches the list view only when the view
     * is created again.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = AvatarImageLoader.newInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
        adapter = new RecentAdapter(this, getActivity(), getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView needs a ListView with id android.R.id.list in recent_list_fragment and
        // throws otherwise. A null handler leaves clicks unhandled.
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setOnItemLongClickListener(itemLongClickListener);
    }
}
