/*
 * Callback reporting an integer connection status for a device address.
 */
package com.dravanex.qnble.bluetooth;

public interface BluetoothConnectionStatusListener {

    void bluetoothConnectStatus(String address, int status);
}
