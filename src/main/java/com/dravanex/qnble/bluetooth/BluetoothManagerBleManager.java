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

/**
 * GATT side of BluetoothManager; it turns GATT events into ScaleBleManagerCallback calls.
 */
public class BluetoothManagerBleManager extends BleManager<BluetoothManagerBleManager.ScaleBleManagerCallback> {

    public BluetoothManagerBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback j() {
        return bleManagerGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected Queue<Request> a(final BluetoothGatt gatt) {
            return new LinkedList<>();
        }

        @Override
        protected void i() {
        }

        @RequiresApi(api = 18)
        @Override
        protected boolean c(BluetoothGatt gatt) {
            // Services are reported before onDeviceConnected, so listeners told "connected"
            // already find the service map filled.
            List<BluetoothGattService> services = gatt.getServices();
            ((ScaleBleManagerCallback) a).OnBLEDeviceCharacteristics(services);
            ((ScaleBleManagerCallback) a).onDeviceConnected();
            return true;
        }


        // Both this method and d send characteristic values to onReceiveData.
        @Override
        protected void e(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            ((ScaleBleManagerCallback) a).onReceiveData(characteristic);
        }

        @Override
        protected void d(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ((ScaleBleManagerCallback) a).onReceiveData(characteristic);
        }

        // A read result reaches both the read listeners and the data listeners.
        @Override
        protected void f(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ((ScaleBleManagerCallback) a).onCharacteristicRead(gatt, characteristic);
            ((ScaleBleManagerCallback) a).onReceiveData(characteristic);
        }

        @Override
        protected void g(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ((ScaleBleManagerCallback) a).onCharacteristicWrite(gatt, characteristic);
        }

        // A descriptor write is reported through the characteristic that owns it.
        @Override
        protected void h(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            ((ScaleBleManagerCallback) a).onDescribeWrite(descriptor.getCharacteristic());
        }

    };

    /**
     * UUID.fromString throws IllegalArgumentException on malformed input. Returns false when c is
     * null or the service or characteristic is not found.
     */
    public boolean notifyCharacteristic(String serviceUUID, String characteristicUUID) {
        if (c != null) {
            BluetoothGattService service = c.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    // h runs only when i returns false, and the result is that of the last call
                    // made.
                    boolean isSuccess = i(characteristic);
                    if (!isSuccess) {
                        isSuccess = h(characteristic);
                    }
                    return isSuccess;
                }
            }
        }
        return false;
    }

    public boolean writeCharacteristicValue(String serviceUUID, String characteristicUUID, String value) {
        if (c != null) {
            BluetoothGattService service = c.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    // value is hex text, converted with ParserUtils.Hex2Bytes before the write.
                    characteristic.setValue(ParserUtils.Hex2Bytes(value));
                    return o(characteristic);
                }
            }
        }
        return false;
    }

    public boolean readCharacteristicValue(String serviceUUID, String characteristicUUID) {

        if (c != null) {
            BluetoothGattService service = c.getService(UUID.fromString(serviceUUID));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    return l(characteristic);
                }
            }
        }
        return false;
    }


    /**
     * Callbacks of this manager.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {

        void OnBLEDeviceCharacteristics(List<BluetoothGattService> serviceList);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void onDescribeWrite(BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

}
