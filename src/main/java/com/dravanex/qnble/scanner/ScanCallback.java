package com.dravanex.qnble.scanner;

public interface ScanCallback {

    void onScan(ScanResult result);

    /**
     * 1 Bluetooth off, 2 the system refused the scan, 4 no scanner, 5 location service off,
     * 6 no device before the timeout, 7 no location permission.
     */
    void onFail(int failType);
}
