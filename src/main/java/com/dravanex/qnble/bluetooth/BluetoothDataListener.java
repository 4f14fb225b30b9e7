/*
 * Callback for device data: values delivered as strings with their uuid and type, plus raw
 * characteristic read, characteristic write and descriptor-write events.
 */
package com.dravanex.qnble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BluetoothDataListener {
    void bluetoothData(String deviceAddress, String uuid, String type, String value);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescribeWrite(BluetoothGattCharacteristic characteristic);
}
