/*
 * Sends the code in-process through LocalBroadcastManager, so only receivers registered there for
 * ACTION_CHECK_EXCEPTION get it, reading the int from EXTRA_CHECK_CODE.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reports a check code (1200 Bluetooth off, 1210 no device, ...) as a local broadcast.
 */
public class CheckException {
    public static final String ACTION_CHECK_EXCEPTION = "com.dravanex.ble.ACTION_CHECK_EXCEPTION";
    public static final String EXTRA_CHECK_CODE = "com.dravanex.ble.EXTRA_CHECK_CODE";

    public static void sendCheckException(Context context, int code) {
        Intent intent = new Intent(ACTION_CHECK_EXCEPTION);
        intent.putExtra(EXTRA_CHECK_CODE, code);
        // Delivery is asynchronous; receivers run later on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
