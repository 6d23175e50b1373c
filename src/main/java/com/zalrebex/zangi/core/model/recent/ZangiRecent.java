package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.List;

import android.text.format.DateUtils;

/**
 * A call history row: the calls with one number, newest first. Its date, kind and count are the
 * ones of the newest call and of the list.
 */
public class ZangiRecent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final List<ZangiRecentItem> items;

    public ZangiRecent(String number, String name, List<ZangiRecentItem> items) {
        this.number = number;
        this.name = name;
        this.items = items;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<ZangiRecentItem> getItems() {
        return items;
    }

    public long getDate() {
        return items.get(0).getStartTime();
    }

    public RecentCallType getCallType() {
        return items.get(0).getCallType();
    }

    public int getCallCount() {
        return items.size();
    }

    /** The time for a call of today, else the date. */
    public String getDateText() {
        return DateUtils.formatSameDayTime(getDate(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
    }
}
