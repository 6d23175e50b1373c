/*
 * Shows one display-only row per recent call entry, with its start time, a duration and a text for
 * its call type. The owner passes a list to update, which swaps in that list, resizes the host
 * ListView through ListViewUtils and then redraws. getView reuses rows through a holder stored in
 * each row's tag.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.wizzy.text.ListViewUtils;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;

import java.util.ArrayList;
import java.util.List;

public class RecentInfoAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Starts empty, so getCount returns 0 before the first update. After that it is the caller's
     * own list, not a copy, so later edits to that list change what the rows show.
     */
    private List<ZangiRecentItem> zangiRecentList = new ArrayList<ZangiRecentItem>();
    private Context mContext;
    /**
     * Held only so update can fit its height to the rows.
     */
    private ListView listView;


    public RecentInfoAdapter(Context context, ListView listView) {
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return zangiRecentList.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiRecentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports disabled, so taps and selection do nothing on this list.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentInfoHolder holder;

        // A new row is inflated and its three text views are looked up once. A recycled row
        // already carries its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_info_list_item, parent, false);
            holder = new RecentInfoHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.recent_time_info);
            holder.durationText = (TextView) convertView.findViewById(R.id.recent_duration_info);
            holder.statusText = (TextView) convertView.findViewById(R.id.recent_status_info);
            convertView.setTag(holder);
        } else {
            holder = (RecentInfoHolder) convertView.getTag();
        }

       ZangiRecentItem recent = zangiRecentList.get(position);
       RecentCallType callType = recent.getCallType();

       String time = DateTimeUtils.formatTimeOfDay12Or24(recent.getStartTime(), mContext);

        // No duration is shown while the call has no end time
        String duration = recent.getEndTime() != 0 ? " " + DateTimeUtils.formatDuration(recent.getEndTime() - recent.getStartTime()) : "";


        // The duration text starts with a space when present. For example, start 1000 and end
        // 61000 give a space followed by formatDuration(60000). An end time of 0 gives an empty
        // string, which also clears what a recycled row showed.
        holder.timeText.setText(time);
        holder.durationText.setText(duration);
        holder.statusText.setText(BitmapUtils.getCallTypeText(callType.getCode(), mContext));


        return convertView;
    }

    public void update(List<ZangiRecentItem> contacts) {
        zangiRecentList = contacts;
        // The height is set before the redraw, and only here. A list change that does not go
        // through update leaves the height as it was.
        ListViewUtils.setListViewHeightToContent(listView);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches a row's three text views so recycled rows skip findViewById.
     */
    private class RecentInfoHolder {
        public TextView timeText;
        public TextView durationText;
        public TextView statusText;
    }
}
