package com.zalrebex.wizzy;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and has no tab widget while a layout is being
 * built; the home and registration screens need the real TabHost and tab specs, so these shadows replace
 * Robolectric's with nothing.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** The tab specs the real TabHost reads. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
