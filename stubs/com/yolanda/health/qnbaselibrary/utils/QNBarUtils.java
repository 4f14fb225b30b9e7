// Stand-in for the maker's base library (not served by any registry): the status bar height.
package com.yolanda.health.qnbaselibrary.utils;

import android.content.res.Resources;

import com.yolanda.health.qnbaselibrary.QNUtils;

public class QNBarUtils {
    /** The system's status_bar_height dimension, in px; 0 when the system has none. */
    public static int getStatusBarHeight() {
        Resources resources = QNUtils.getInstance().getApplication().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
