/*
 * Runs an LE scan through the system scanner for one ScanCallback at a time. Each start stops any
 * running scan, replaces the callback and checks Bluetooth, then location permission and location
 * service, then scans with no filters in low-latency mode. Each system result that has a scan
 * record becomes a ScanResult for the current callback. Check failures and system scan failures
 * reach onFail through the base class's handler. The scanning flag and bluetoothAdapter are shared
 * with BleScanManager.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

/**
 * Scans with the system's BluetoothLeScanner and turns each of its results into a ScanResult.
 */
class BleScanManagerImpl extends BleScanManager {
    private static final String TAG = "BleScanManagerImpl";
    private ScanCallback callback;

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // Read once into a local, so the null check and the call use the same object even if
            // release clears the field in between; results with no scan record are dropped.
            ScanCallback current = callback;
            if (current == null || result.getScanRecord() == null) {
                return;
            }
            current.onScan(new ScanResult(result.getDevice().getAddress(), result.getRssi(),
                    result.getDevice().getName(), result.getScanRecord().getBytes()));
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult result : results) {
                // Batch results go through the same filter and conversion; the callbackType
                // argument is not read.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "onScanFailed:" + errorCode);
            // Every system error code becomes fail type 2; the code itself only reaches the log.
            fail(2);
        }
    };

    BleScanManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void startScan(ScanCallback callback, boolean isNotCheckGPSVersion) {
        internalStartScan(callback, isNotCheckGPSVersion);
    }

    @Override
    void internalStartScan(ScanCallback callback, boolean isNotCheckGPSVersion) {
        // stopScan does nothing unless a scan is running; the new callback is stored before the
        // checks so their failures reach it.
        stopScan(this.callback);
        this.callback = callback;
        if (!BleUtils.isEnable(context)) {
            fail(1);
            return;
        }
        // isNotCheckGPSVersion true skips both location checks; Bluetooth is checked either way.
        if (!isNotCheckGPSVersion && !BleUtils.hasLocationPermission(context)) {
            fail(7);
            return;
        }
        if (!isNotCheckGPSVersion && !BleUtils.isLocationOpen(context)) {
            fail(5);
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(4);
            return;
        }
        scanning = true;
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leScanCallback);
    }

    @Override
    public void stopScan(ScanCallback callback) {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // With Bluetooth off the system stop is skipped, yet scanning still becomes false.
        if (scanner != null && BleUtils.isEnable(context)) {
            scanner.stopScan(leScanCallback);
        }
    }

    @Override
    void release() {
        stopScan(callback);
        callback = null;
    }

    /**
     * Reported after the caller's start has returned, so that its own bookkeeping (the no-device
     * timeout) is in place for the failure to undo.
     */
    private void fail(final int failType) {
        final ScanCallback current = callback;
        if (current != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    current.onFail(failType);
                }
            });
        }
    }
}
