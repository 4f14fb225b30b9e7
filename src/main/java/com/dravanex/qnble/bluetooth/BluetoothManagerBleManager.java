/*
 * Adapts the generic BleManager for BluetoothManager, with a GATT callback and lookup helpers. The
 * callback forwards service discovery, notifications, indications, reads, writes and descriptor
 * writes to the ScaleBleManagerCallback in mCallbacks. The public methods find a service and
 * characteristic by UUID string on the open mBluetoothGatt and then call the base class enable,
 * read or write helpers. No setup requests are queued and any device is accepted after discovery,
 * so the caller chooses which characteristics to use.
 */
package com.dravanex.qnble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.ParserUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BluetoothManagerBleManager extends BleManager<BluetoothManagerBleManager.ScaleBleManagerCallback> {

    public BluetoothManagerBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // An empty queue means no requests run on their own after connecting; notifications
            // must be turned on through notifyCharacteristic.
            return new LinkedList<>();
        }

        @Override
        protected void onDeviceDisconnected() {
        }

        @RequiresApi(api = 18)
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Services are handed over before onDeviceConnected, so they are already stored when
            // listeners hear "connected". Returning true accepts every device, whatever services
            // it has.
            List<BluetoothGattService> services = gatt.getServices();
            mCallbacks.OnBLEDeviceCharacteristics(services);
            mCallbacks.onDeviceConnected();
            return true;
        }


        // Both this method and onCharacteristicIndicated send characteristic values to
        // onReceiveData.
        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A read reaches both callbacks: the raw pair goes to onCharacteristicRead, then the
            // value goes to onReceiveData.
            mCallbacks.onCharacteristicRead(gatt, characteristic);
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // The descriptor's own characteristic is passed on, not the descriptor itself.
            mCallbacks.onDescribeWrite(descriptor.getCharacteristic());
        }

    };

    /**
     * UUID.fromString throws IllegalArgumentException on malformed input. Returns false when
     * mBluetoothGatt is null or the service or characteristic is not found.
     */
    public boolean notifyCharacteristic(String serviceUUID, String characteristicUUID) {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    // enableIndications runs only when enableNotifications returns false, and the
                    // result is that of the last call made.
                    boolean isSuccess = enableNotifications(characteristic);
                    if (!isSuccess) {
                        isSuccess = enableIndications(characteristic);
                    }
                    return isSuccess;
                }
            }
        }
        return false;
    }

    public boolean writeCharacteristicValue(String serviceUUID, String characteristicUUID, String value) {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    // value is converted by ParserUtils.Hex2Bytes and stored on the characteristic
                    // before the base class writeCharacteristic sends it. A missing gatt, service
                    // or characteristic returns false.
                    characteristic.setValue(ParserUtils.Hex2Bytes(value));
                    return writeCharacteristic(characteristic);
                }
            }
        }
        return false;
    }

    public boolean readCharacteristicValue(String serviceUUID, String characteristicUUID) {

        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    // Returns the result of the base class readCharacteristic; the value itself
                    // arrives later in onCharacteristicRead.
                    return readCharacteristic(characteristic);
                }
            }
        }
        return false;
    }


    /**
     * Callbacks of this manager.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {

        /**
         * Called with gatt.getServices() during discovery, before onDeviceConnected.
         */
        void OnBLEDeviceCharacteristics(List<BluetoothGattService> serviceList);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void onDescribeWrite(BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

}
