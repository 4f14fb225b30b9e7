package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * The library's log. Writing to a file is the app's part (its own QNLogUtils); here both forms go to
 * logcat.
 */
public class QNLogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, msg);
    }
}
