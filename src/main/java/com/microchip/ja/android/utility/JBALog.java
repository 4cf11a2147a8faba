/*
 * Thin wrappers over android.util.Log that forward each level only while LOG is true. With LOG
 * fixed to false, every call does nothing.
 */
package com.microchip.ja.android.utility;

import android.util.Log;

public class JBALog {
    /**
     * A compile-time constant, so the guarded Log calls are dead code.
     */
    static final boolean LOG = false;
    public static final boolean IS_CRASH_RPT = true;

    public static void i(String tag, String string) {
        if(LOG)
            Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if(LOG)
            Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if(LOG)
            Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if(LOG)
            Log.v(tag, string);
    }
    public static void w(String tag, String string) {
        if(LOG)
            Log.w(tag,string);
    }
}
