/*
 * Defines the shared base for BLE scanners: it holds the context, the adapter obtained from
 * BleUtils, a scanning flag and a main-looper Handler. It hands out one process-wide instance,
 * always of the BleScanManagerImpl subclass, created on the first getInstance call, and subclasses
 * supply release and internalStartScan.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;

public abstract class BleScanManager {

    protected Context context;

    protected BluetoothAdapter bluetoothAdapter;

    /**
     * volatile so that a change made to the flag on one thread is seen by the others.
     */
    protected volatile boolean scanning = false;

    protected final Handler handler;

    private static BleScanManager instance;


    protected BleScanManager(Context context) {
        this.context = context;
        bluetoothAdapter = BleUtils.getBluetoothAdapter(context);
        handler = new Handler(Looper.getMainLooper());
    }

    public static BleScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanManagerImpl(context);
        }
        return instance;
    }

    /**
     * 开始扫描
     *
     * @param callback             回调
     * @param isNotCheckGPSVersion 是否不检查GPS
     */
    public void startScan(ScanCallback callback, boolean isNotCheckGPSVersion) {

    }

    /**
     * 停止扫描
     *
     * @param callback 回调
     */
    public void stopScan(ScanCallback callback) {

    }

    abstract void release();

    abstract void internalStartScan(ScanCallback callback, boolean isNotCheckGPSVersion);

}
