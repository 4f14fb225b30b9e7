/*
 * Callbacks through which BluetoothManager reports scan start and stop, connection status strings,
 * and adapter and location state.
 */
package com.dravanex.qnble.bluetooth;

public interface BluetoothStatusListener {

    void onScan(boolean isSuccess);

    void bluetoothConnectStatus(String mac, String status);

    void locationSwitchStatus(boolean isSuccess);

    void bluetoothAuthority(boolean blueToothOpen, boolean locationPermission);

}
