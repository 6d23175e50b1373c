// Stand-in for the NativeCrashHandler library (turns crashes of native code into Java crash reports). The native
// core is a Java stand-in here, so there is nothing to watch: it only keeps the context it was registered with.
package com.github.nativehandler;

import android.content.Context;

public class NativeCrashHandler {

    private Context context;

    public void registerForNativeCrash(Context context) {
        this.context = context;
    }
}
