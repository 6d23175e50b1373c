package com.zalrebex.wizzy;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under the tests: Robolectric's built-in TabHost shadow keeps tabs in a list
 * of its own and finds the TabWidget only through the activity, which a fragment's tab host is not yet in
 * while its view is being made.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab specs' own code too (the built-in shadow keeps indicator and content to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
