/*
 * Listener for a BLE connection; BleManager itself calls onDeviceDisconnected,
 * onServicesDiscovered, onDeviceReady, onDeviceNotSupported, onConnectTimeOut and
 * onSystemConnectError.
 */
package com.dravanex.qnble.blemanage.profile;

/**
 * What BleManager reports about the device it connects.
 */
public interface BleManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected(String address);

    void onServicesDiscovered(boolean optionalServicesFound);

    void onDeviceReady();

    void onDeviceNotSupported();

    void onBondingRequired();

    void onBonded();

    void onBatteryValueReceived(int value);

    void onError(String message, int errorCode);

    void onConnectTimeOut();

    void onSystemConnectError();

    /**
     * Has an empty default, so implementers may omit it.
     */
    default void onLinklossOccur() {
    }
}
