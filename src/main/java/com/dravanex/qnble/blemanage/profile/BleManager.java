package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

/**
 * Drives one GATT connection and reports it to the callbacks. Every GATT event is handled on the
 * main looper.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The callbacks. */
    protected E a;
    /** Main-looper handler. */
    public final Handler b = new Handler(Looper.getMainLooper());
    /** The current connection, null when none. */
    protected BluetoothGatt c;
    /** Connect timeout, posted on b by connect. */
    public final Runnable e = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "连接超时");
            close();
            a.onConnectTimeOut();
        }
    };

    private final Context context;
    private boolean connected;

    public BleManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(E callbacks) {
        a = callbacks;
    }

    protected abstract BleManagerGattCallback j();

    public void connect(BluetoothDevice device, long timeout) {
        b.removeCallbacks(e);
        close();
        if (timeout > 0) {
            b.postDelayed(e, timeout);
        }
        c = device.connectGatt(context, false, j());
    }

    /**
     * A connected device is reported disconnected at once, since close() right after stops the
     * system's own report.
     */
    public void disconnect() {
        if (c == null) {
            return;
        }
        boolean wasConnected = connected;
        connected = false;
        c.disconnect();
        if (wasConnected) {
            j().i();
            a.onDeviceDisconnected(c.getDevice().getAddress());
        }
    }

    public void close() {
        connected = false;
        if (c != null) {
            c.close();
            c = null;
        }
    }

    /** Enables notifications; false when the characteristic cannot notify. */
    protected boolean i(BluetoothGattCharacteristic characteristic) {
        return enable(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Enables indications; false when the characteristic cannot indicate. */
    protected boolean h(BluetoothGattCharacteristic characteristic) {
        return enable(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /** Writes the characteristic's value. */
    protected boolean o(BluetoothGattCharacteristic characteristic) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        return c != null && (characteristic.getProperties() & writable) != 0 && c.writeCharacteristic(characteristic);
    }

    /** Requests a read of the characteristic. */
    protected boolean l(BluetoothGattCharacteristic characteristic) {
        return c != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                && c.readCharacteristic(characteristic);
    }

    private boolean enable(BluetoothGattCharacteristic characteristic, int property, byte[] value) {
        if (c == null || (characteristic.getProperties() & property) == 0) {
            return false;
        }
        c.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(value);
            return c.writeDescriptor(descriptor);
        }
        return true;
    }

    /** A queued request of the initial queue; the queue of this library is empty. */
    public static final class Request {
    }

    /**
     * Turns the system's GATT events into the callbacks; subclasses say which services they need.
     */
    public abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /** The requests to run once the services are accepted. */
        protected abstract Queue<Request> a(BluetoothGatt gatt);

        /** Whether the required services are there. */
        protected abstract boolean c(BluetoothGatt gatt);

        /** The connected device went away. */
        protected abstract void i();

        protected void e(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void d(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void f(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void g(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void h(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            b.post(new Runnable() {
                @Override
                public void run() {
                    QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
                    if (gatt != BleManager.this.c) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        boolean wasConnected = connected;
                        b.removeCallbacks(BleManager.this.e);
                        close();
                        if (wasConnected) {
                            i();
                            BleManager.this.a.onDeviceDisconnected(gatt.getDevice().getAddress());
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            BleManager.this.a.onSystemConnectError();
                        }
                    }
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            b.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != BleManager.this.c || status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    if (c(gatt)) {
                        BleManager.this.a.onServicesDiscovered(false);
                        // Request carries nothing to run in this library: its queue is drained.
                        a(gatt).clear();
                        BleManager.this.a.onDeviceReady();
                    } else {
                        BleManager.this.a.onDeviceNotSupported();
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The system reuses the characteristic for the next change: each call keeps its own value.
            final byte[] value = characteristic.getValue();
            b.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                        d(gatt, characteristic);
                    } else {
                        e(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            b.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        characteristic.setValue(value);
                        f(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            b.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        g(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            b.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        h(gatt, descriptor);
                    }
                }
            });
        }
    }
}
