/*
 * Moves scan start and stop requests onto JobIntentService's background worker: the static helpers
 * pack the scan id and an optional GPS-check flag into an intent and enqueue it, and onHandleWork
 * rebroadcasts that intent locally and forwards it to the BleScanServiceManager singleton. A
 * listener passed to startScan is kept in a static field and reinstalled on each start, because
 * stopping the manager clears its own copy. The static interval sets how long the manager waits
 * before delivering a batch of results.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanService extends JobIntentService {
    public static final  String ACTION_START_SCAN = "action_start_scan";
    public static final  String ACTION_STOP_SCAN = "action_stop_scan";
    public static final  String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final  String EXTRA_SCAN_ID = "extra_scan_id";
    public static final  String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    public static final  String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";

    /**
     * Every enqueueWork call for this class uses this one id, as JobIntentService expects for a
     * single service.
     */
    private static final int JOB_ID = 10000;

    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final String TAG = "BleScanService";

    /**
     * Milliseconds; the manager's destroy resets it to 300.
     */
    public static long interval = 300;

    private static BleScanServiceManager.OnDeviceScanListener deviceScanListener;

    public static void startScan(Context context, String scanId) {
        QNLogUtils.logAndWrite(TAG, "startScan:" + scanId);
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * Unlike the other helpers this is not queued: it tears the manager down at once,
     * unregistering its receiver and dropping the singleton.
     */
    public static void stop(Context context) {
        BleScanServiceManager.getInstance(context).destroy();
    }

    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent with no action is ignored rather than failing in the string switch below.
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {
            case ACTION_START_SCAN:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                String scanId = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);
                boolean isNotCheckGPSVersion = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);
                // The stored listener is reapplied on every start because the manager's stop path
                // sets its listener to null; this field is never cleared, so it carries over
                // between scans.
                if (deviceScanListener != null) {
                    BleScanServiceManager.getInstance(getApplicationContext());
                    BleScanServiceManager.setOnDeviceScanListener(deviceScanListener);
                }
                BleScanServiceManager.getInstance(getApplicationContext()).startScan(scanId, isNotCheckGPSVersion);
                break;
            case ACTION_STOP_SCAN:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                String stopScanId = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + stopScanId);
                BleScanServiceManager.getInstance(getApplicationContext()).stopScan(stopScanId);
                break;
        }
    }

    /**
     * The listener is stored before enqueueing so onHandleWork sees it; on this path the start
     * action is broadcast here and again when the job runs.
     */
    public static void startScan(Context context, String scanId, BleScanServiceManager.OnDeviceScanListener deviceScanListener) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        BleScanService.deviceScanListener = deviceScanListener;
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * @param context               context
     * @param scanId                scanId
     * @param isNotCheckGPSVersion 增加标志位，是否不检查GPS
     */
    public static void startScan(Context context, String scanId, boolean isNotCheckGPSVersion) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, isNotCheckGPSVersion);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }
}
