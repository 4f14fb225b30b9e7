/*
 * Callback that receives a device's discovered GATT services along with its address.
 */
package com.dravanex.qnble.bluetooth;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BluetoothCharacteristicsListener {

    //获取服务的特征值
    void bluetoothCharacteristic(List<BluetoothGattService> list, String address);
}
