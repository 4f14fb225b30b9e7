/*
 * Single callback that reports a scan state as a boolean.
 */
package com.dravanex.qnble.bluetooth;

/**
 * 蓝牙扫描状态监听
 */
public interface BluetoothScanStatusListener {

    void onScan(boolean isSuccess);
}
