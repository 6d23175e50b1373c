// Stand-in for the crash-reporting SDK's event log level (obfuscated as com.a.a.x): only the level the app uses.
package com.a.a;

public enum x {
    Info
}
