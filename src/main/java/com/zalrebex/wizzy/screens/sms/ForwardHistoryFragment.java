/*
 * Lists chat sessions to pick a forward target from, in a ListFragment. onCreate builds the avatar
 * loader sized to the theme's list row height before any view exists. onViewCreated then creates
 * the ForwardHistoryAdapter, which is given this fragment and so can call getImageLoader. The
 * click listener must be set through setOnItemClickListener3 before the view is created.
 * itemLongClickListener is never assigned, so the long-click handler put on the list is null.
 */
package com.zalrebex.wizzy.screens.sms;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.ForwardHistoryAdapter;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.zangi.core.services.MessageStore;

public class ForwardHistoryFragment extends ListFragment {
    private static final String TAG = ForwardHistoryFragment.class.getSimpleName();

    private AvatarImageLoader imageLoader;
    private ForwardHistoryAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Resolves listPreferredItemHeight from the activity theme and converts it to pixels with the
     * display metrics. For example, 48dp at density 1.5 gives 72.
     */
    private int getListItemHeight() {
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int listPreferredItemHeight = (int) tv.getDimension(metrics);
        return listPreferredItemHeight;
    }

    private MessageStore getStorageService() {
        return NotificationEngine.getInstance2().getMessageStore();
    }

    /**
     * Does nothing until onViewCreated has created the adapter. After that, it hands the current
     * getChatSessions result from the MessageStore to adapter.update.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.update(getStorageService().getChatSessions());
        }
    }

    public void setOnItemClickListener3(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public AvatarImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the loader is ready when the adapter first asks for it.
        imageLoader = AvatarImageLoader.newInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setOnItemLongClickListener(itemLongClickListener);
        // A new adapter is created each time the view is created, so after recreation refresh
        // updates the newest one.
        adapter = new ForwardHistoryAdapter(this, getActivity());
        setListAdapter(adapter);
    }
}
