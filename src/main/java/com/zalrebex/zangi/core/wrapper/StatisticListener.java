package com.zalrebex.zangi.core.wrapper;

/**
 * Call statistics reported by the native core during a call (set with
 * ZangiWrapper.setStatisticListener).
 */
public interface StatisticListener {

    void updateStatistic(int duration, int connectionType, double quality);

    void updateBCStatistic(int count);
}
