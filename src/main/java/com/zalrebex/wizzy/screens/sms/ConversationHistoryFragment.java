/*
 * Shows the list of conversations in a support-library ListFragment. onCreate builds the avatar
 * loader and the adapter once, and the item listeners come from outside the fragment. Call
 * setOnItemClickListener2 and setOnItemLongClickListener2 before the view is created, because
 * onViewCreated copies whatever is stored at that moment onto the ListView. A later call only
 * changes the field. The adapter receives the fragment itself, so it can reach getImageLoader.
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

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.ConversationHistoryAdapter;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;

public class ConversationHistoryFragment extends ListFragment {
    private static final String TAG = ConversationHistoryFragment.class.getSimpleName();

    private AvatarImageLoader imageLoader;
    private ConversationHistoryAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Resolves the theme's listPreferredItemHeight attribute and converts it to whole pixels with
     * the default display's metrics. For example, 64dp at density 2.0 becomes 128. Needs an
     * attached activity, so it can only run from onCreate onward.
     */
    private int getListItemHeight() {
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int listPreferredItemHeight = (int) tv.getDimension(metrics);
        return listPreferredItemHeight;
    }

    public AvatarImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setOnItemClickListener2(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener2(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Avatars are sized to the row height, so each decoded avatar fits one list row; this
        // needs getListItemHeight to run first.
        imageLoader = AvatarImageLoader.newInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
        adapter = new ConversationHistoryAdapter(this, getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If no setter was called before this point, the listeners are null and the list gets no
        // click handling.
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setOnItemLongClickListener(itemLongClickListener);
    }
}
