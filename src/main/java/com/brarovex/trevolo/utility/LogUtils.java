/*
 * Formats log lines by putting the tag in brackets and appending the arguments, then writes them
 * under one fixed Android log tag. Verbose, debug, warning and error output depends on DEBUG_FLAG;
 * the critical variants also need DEBUG_FLAG_CRITICAL. The v, d, w and Object critical methods
 * return the built string so callers can reuse it.
 */
package com.brarovex.trevolo.utility;

import android.util.Log;

public class LogUtils {

    private static final String APP_TAG = "TreVolo";
    /**
     * Because this is false, logCritical returns false: both critical methods write nothing, and
     * the Object variant returns null.
     */
    private static final boolean DEBUG_FLAG_CRITICAL = false;
    private static final boolean DEBUG_FLAG = true;

    public static boolean logCritical() {
        return DEBUG_FLAG_CRITICAL && DEBUG_FLAG;
    }

    /**
     * Each argument is appended in its String.valueOf form, so null prints as "null". Example:
     * v("Foo", "id:", 5) builds "[Foo] id:5".
     */
    public static String v(String tag, Object... objects) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object obj : objects) {
            builder.append(obj);
        }
        String s = builder.toString();
        if (DEBUG_FLAG)
            Log.v(APP_TAG, s);
        return s;
    }

    public static String d(String tag, Object... objects) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object obj : objects) {
            builder.append(obj);
        }
        String s = builder.toString();
        if (DEBUG_FLAG)
            Log.d(APP_TAG, s);
        return s;
    }

    public static String critical(String tag, Object... objects) {
        if (logCritical()) {
            StringBuilder builder = new StringBuilder(getCallerTag(tag));
            for (Object obj : objects) {
                builder.append(obj);
            }
            String s = builder.toString();
            // Critical messages go out at verbose level; the Throwable variant logs at error
            // level.
            Log.v(APP_TAG, s);
            return s;
        }
        return null;
    }

    public static String w(String tag, Object... objects) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object obj : objects) {
            builder.append(obj);
        }
        String s = builder.toString();
        if (DEBUG_FLAG)
            Log.w(APP_TAG, s);
        return s;
    }

    public static void w(String tag, String message, Throwable tr) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        builder.append(message);
        if (DEBUG_FLAG)
            Log.w(APP_TAG, builder.toString(), tr);
    }

    public static void e(String tag, Object... objects) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        for (Object obj : objects) {
            builder.append(obj);
        }
        if (DEBUG_FLAG)
            Log.e(APP_TAG, builder.toString());
    }

    public static void e(String tag, String message, Throwable tr) {
        StringBuilder builder = new StringBuilder(getCallerTag(tag));
        builder.append(message);
        if (DEBUG_FLAG)
            Log.e(APP_TAG, builder.toString(), tr);
    }

    public static void critical(String tag, String message, Throwable tr) {
        if (logCritical()) {
            StringBuilder builder = new StringBuilder(getCallerTag(tag));
            builder.append(message);
            Log.e(APP_TAG, builder.toString(), tr);
        }
    }

    private static String getCallerTag(String tag) {
        return new StringBuilder("[").append(tag).append("] ").toString();
    }
}
