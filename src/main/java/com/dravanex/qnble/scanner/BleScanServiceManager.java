/*
 * Runs one shared BLE scan for any number of requesters, tracked as scan ids: the first id starts
 * the scanner and removing the last one stops it. While active, scanning cycles through the
 * configured duration and interval via Runnables on a main-looper Handler, a timeout reports
 * failure if nothing is found, and a Bluetooth state receiver resumes scanning when the adapter
 * comes back. Results reach the static listener singly on a pool thread and then as a per-MAC
 * batch, or go out as local broadcasts when no listener is set.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ScaleBleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleScanServiceManager {

    /**
     * Open requesters; scanning stays on while this is non-empty, and a duplicate id counts once.
     */
    private Set<String> scanIds = new HashSet<>();

    private HashMap<String, ScanResult> scanResult = new HashMap<>();

    private Context mContext;

    private BleScanManager mScanner;

    private static BleScanServiceManager ourInstance;

    private Handler mHandler;

    private boolean isScanning = false;
    private static final String TAG = "BleScanServiceManager";
    /**
     * 标记扫描到的目标公司设备
     */
    private static boolean isExitsCompanyDevice = false;
    /**
     * 标记是否扫描到设备
     */
    private static boolean isHasDevice = false;

    private boolean isNotCheckGPS = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Any adapter state change lands here; scanning resumes 1.5 s later only if
                    // the adapter is enabled and requesters remain, otherwise the flag is just
                    // reset so the next doScan is not blocked.
                    if (BleUtils.isEnable(mContext) && !scanIds.isEmpty()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doScan(isNotCheckGPS);
                            }
                        }, 1500);
                    } else {
                        isScanning = false;
                    }
                    break;
            }
        }
    };

    private volatile static OnDeviceScanListener mOnDeviceScanListener;

    public void destroy() {
        if (receiver != null && mContext != null) {
            // the receiver is registered on the context in the constructor
            try {
                mContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            doStopScan();
        }
        scanIds.clear();
        BleScanService.interval = 300;
        mOnDeviceScanListener = null;
        // Queued deliveries still run; then the pool's threads end.
        mThreadPool.shutdown();
        // Dropping the singleton makes the next getInstance build a fresh manager, which registers
        // the receiver again and gets a new pool, since the shut-down one accepts no more tasks.
        ourInstance = null;
        scanResult.clear();
    }

    /**
     * Ten worker threads run the per-result listener callbacks, so execute returns at once and a
     * slow listener does not hold up the thread reporting results.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(10);

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onFail(int failType) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + failType);
            // Failure types map onto check-exception codes: type 6, posted by the no-device
            // timeout, is sent as 1210, and types 2 and 4 both become 1203; any other type sends
            // nothing but still ends the scan.
            switch (failType) {
                case 1:
                    CheckException.sendCheckException(mContext, 1200);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(mContext, 1203);
                    break;
                case 5:
                    CheckException.sendCheckException(mContext, 1202);
                    break;
                case 6:
                    CheckException.sendCheckException(mContext, 1210);
                    break;
                case 7:
                    CheckException.sendCheckException(mContext, 1201);
                    break;
                default:
                    break;
            }
            // A failure ends the scan for every requester at once, so scanning resumes only after
            // a new startScan call.
            scanIds.clear();
            doStopScan();

            Intent intent = new Intent(BleScanService.ACTION_SCAN_FAIL);
            intent.putExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, failType);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void onScan(ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            // The company flag flips to true at most once per session; stopScan reads it to report
            // 1211 when devices were seen but none passed isQNScale.
            if (!isExitsCompanyDevice && ScaleBleUtils.isQNScale(result)) {
                isExitsCompanyDevice = true;
            }
            isHasDevice = true;
            mHandler.removeCallbacks(noneDev);
            scanResult.put(result.getMac(), result);
            // Read once: a stop may clear the static listener before the pool thread runs.
            final OnDeviceScanListener onDeviceScanListener = mOnDeviceScanListener;
            if (onDeviceScanListener != null) {
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceScanListener.onScan(result);
                        // Each result posts its own flush: with a 300 ms interval, results A and B
                        // posted about 100 ms apart are both in the map when the first flush runs,
                        // which delivers a copy of {A, B} and clears it, so B's flush finds the
                        // map empty and sends nothing unless newer results arrived.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (scanResult != null && !scanResult.isEmpty()) {
                                    HashMap<String, ScanResult> sr = (HashMap<String, ScanResult>) scanResult.clone();
                                    onDeviceScanListener.onScan(sr);
                                }
                                scanResult.clear();
                            }
                        }, BleScanService.interval);
                    }
                });

            } else {
                // Without a listener each result goes out singly as a local broadcast, and no
                // batch flush is scheduled.
                Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
                intent.putExtra(BleScanService.EXTRA_DEVICE_APPEAR, result);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    };

    private void doScan(boolean isNotCheckGPS) {
        // A disabled adapter is reported as failure type 1, which also clears all requesters.
        if (!BleUtils.isEnable(mContext)) {
            mScanCallback.onFail(1);
            return;
        }

        if (isScanning || scanIds.isEmpty()) {
            return;
        }

        isScanning = true;
        mScanner.startScan(mScanCallback, isNotCheckGPS);
        // A missing config falls back to the builder's defaults, and a time-out or duration of
        // zero or less turns that feature off.
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (config == null) {
            config = ScanConfig.builder().build();
        }
        if (config.getScanOutTime() > 0) {
            mHandler.postDelayed(noneDev, config.getScanOutTime());
        }
        // Pending cycle steps are cancelled before a new restart is queued, so one cycle runs at a
        // time: duration 10000 and interval 2000 give 10 s scans separated by 2 s pauses.
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);
        if (config.getDuration() > 0) {
            mHandler.postDelayed(restartScanAction, config.getDuration());
        }
    }

    private void doStopScan() {
        mHandler.removeCallbacks(noneDev);
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);
        mScanner.stopScan(mScanCallback);
        isScanning = false;
        // With the listener cleared, later results fall back to broadcasts until one is set again,
        // as BleScanService does on each start.
        mOnDeviceScanListener = null;
        scanResult.clear();
    }

    protected static BleScanServiceManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new BleScanServiceManager(context);
        }
        return ourInstance;
    }

    public static void setOnDeviceScanListener(OnDeviceScanListener onDeviceScanListener) {
        mOnDeviceScanListener = onDeviceScanListener;
    }

    /**
     * 循环启动扫描
     */
    private Runnable restartScanAction = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            // Only the scanner stops here; requesters and the listener remain, so startScanAction
            // can resume after the interval, and an interval of zero or less leaves scanning off
            // until doScan runs again.
            mScanner.stopScan(mScanCallback);
            isScanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            if (config == null) {
                config = ScanConfig.builder().build();
            }
            if (config.getInterval() > 0) {
                mHandler.postDelayed(startScanAction, config.getInterval());
            }
        }
    };

    /**
     * 线程间隔启动扫描
     */
    private Runnable startScanAction = new Runnable() {
        @Override
        public void run() {
            doScan(isNotCheckGPS);
        }
    };

    public boolean isScanning() {
        return isScanning;
    }

    public void startScan(String scanId, boolean isNotCheckGPS) {
        isExitsCompanyDevice = false;
        isHasDevice = false;
        boolean isNew = scanIds.add(scanId);
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + scanId + " --isNew：" + isNew + " --listener.size: " + scanIds.size() + " --isScanning: " + isScanning);
        // Scanning starts only when this call leaves exactly one requester: with {a} open, adding
        // b gives size 2 and no new scan, while re-sending a when not scanning, with size 1,
        // restarts it.
        if (isNew || !isScanning) {
            if (scanIds.size() == 1) {
                doScan(isNotCheckGPS);
            }
        }
    }

    public void stopScan(String scanId) {
        try {
            // Reports 1211 when any device appeared but none passed isQNScale, then resets both
            // flags for the next session.
            if (isHasDevice && !isExitsCompanyDevice) {
                CheckException.sendCheckException(mContext, 1211);
            }
            isExitsCompanyDevice = false;
            isHasDevice = false;
            if (scanIds.remove(scanId) && scanIds.size() == 0) {
                doStopScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取不到任何设备
     */
    private Runnable noneDev = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            if (mScanCallback != null) {
                mScanCallback.onFail(6);
            }
        }
    };

    public interface OnDeviceScanListener {

        void onScan(ScanResult scanResult);
        void onScan(HashMap<String,ScanResult> scanResultMap);
    }

    private BleScanServiceManager(Context context) {
        mContext = context;
        mScanner = BleScanManager.getInstance(context);
        mHandler = new Handler(Looper.getMainLooper());
        // The receiver is registered on the context passed to the first getInstance call, and
        // destroy unregisters it from that same context.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }
}
