package com.zalrebex.wizzy.screens;

/**
 * Keeps where the rate/share/invite prompt stands: the next state to show, when it was last shown,
 * and whether a "later" counts towards moving on.
 */
public interface ShareStateStore {
    void saveState(int state, long time, boolean increment);
}
