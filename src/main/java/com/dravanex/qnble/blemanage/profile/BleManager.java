/*
 * Wraps one BluetoothGatt connection: connect opens it and arms a timeout, and the inner callback
 * takes each GATT event from the system thread and reposts it to the main looper through mHandler.
 * From there it reports to the E callbacks and to hooks a subclass overrides. The outer class and
 * its callback share mBluetoothGatt, the connected flag and the timeout runnable. Every event
 * whose gatt is not the current mBluetoothGatt is dropped, so a closed or replaced connection has
 * no effect. setGattCallbacks must run before connect, because timeouts and events use mCallbacks
 * with no null check.
 */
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
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE or ENABLE_INDICATION_VALUE to it tells the peripheral to start
     * sending, and onCharacteristicChanged reads its value back to tell an indication from a
     * notification.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The callbacks. */
    protected E mCallbacks;
    /** Main-looper handler. */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The current connection, null when none. */
    protected BluetoothGatt mBluetoothGatt;
    /** Connect timeout, posted on mHandler by connect. */
    public final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "连接超时");
            // close runs before the callback, so mBluetoothGatt is already null and a late state
            // event from the abandoned gatt fails the identity check instead of being reported
            // too.
            close();
            mCallbacks.onConnectTimeOut();
        }
    };

    private final Context context;
    /**
     * True only from a successful STATE_CONNECTED event until the next close or disconnect; it
     * decides whether a dropped link is reported as a disconnect or as a connect error.
     */
    private boolean connected;

    public BleManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    public void connect(BluetoothDevice device, long timeout) {
        // Cancelling the old timeout and closing the old gatt first keeps at most one connection
        // and one pending timeout; a timeout of 0 or less arms none, and autoConnect false asks
        // for a direct attempt.
        mHandler.removeCallbacks(mConnectTimeout);
        close();
        if (timeout > 0) {
            mHandler.postDelayed(mConnectTimeout, timeout);
        }
        mBluetoothGatt = device.connectGatt(context, false, getGattCallback());
    }

    /**
     * A connected device is reported disconnected at once, since close() right after stops the
     * system's own report.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        boolean wasConnected = connected;
        // Cleared before disconnecting, so the later STATE_DISCONNECTED event finds connected
        // false and does not report the drop a second time; that event then reports nothing when
        // its status is success.
        connected = false;
        mBluetoothGatt.disconnect();
        if (wasConnected) {
            getGattCallback().onDeviceDisconnected();
            mCallbacks.onDeviceDisconnected(mBluetoothGatt.getDevice().getAddress());
        }
    }

    public void close() {
        // After this, events still arriving for the released gatt no longer match mBluetoothGatt
        // and are ignored by the callback.
        connected = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /** Enables notifications; false when the characteristic cannot notify. */
    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return enable(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Enables indications; false when the characteristic cannot indicate. */
    protected boolean enableIndications(BluetoothGattCharacteristic characteristic) {
        return enable(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /** Writes the characteristic's value. */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Either write property is enough; the gatt writes the value and write type already set on
        // the characteristic. Also false when there is no connection or the system refuses the
        // request.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        return mBluetoothGatt != null && (characteristic.getProperties() & writable) != 0
                && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Requests a read of the characteristic. */
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                && mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * First switches on local delivery, then writes the descriptor so the peripheral starts
     * sending. With no configuration descriptor, only the local switch is set and true is
     * returned; otherwise the result only says whether the write was started, and its outcome
     * comes later through onDescriptorWrite.
     */
    private boolean enable(BluetoothGattCharacteristic characteristic, int property, byte[] value) {
        if (mBluetoothGatt == null || (characteristic.getProperties() & property) == 0) {
            return false;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(value);
            return mBluetoothGatt.writeDescriptor(descriptor);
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
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /** Whether the required services are there. */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** The connected device went away. */
        protected abstract void onDeviceDisconnected();

        /**
         * These hooks run on the main looper, and only after a successful event; each does nothing
         * until a subclass overrides it.
         */
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Each system callback posts to mHandler, so hooks, mCallbacks and the shared fields
            // are only touched from the main looper by these events.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
                    // Drops events from a gatt that close has released or a new connect has
                    // replaced, for example a late disconnect of the previous device.
                    if (gatt != BleManager.this.mBluetoothGatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        // Readiness is not reported here; it waits for onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // Read before close, which clears the flag.
                        boolean wasConnected = connected;
                        mHandler.removeCallbacks(BleManager.this.mConnectTimeout);
                        close();
                        if (wasConnected) {
                            onDeviceDisconnected();
                            BleManager.this.mCallbacks.onDeviceDisconnected(gatt.getDevice().getAddress());
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            BleManager.this.mCallbacks.onSystemConnectError();
                        }
                    }
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed discovery reports nothing and leaves the connection as it is.
                    if (gatt != BleManager.this.mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    if (isRequiredServiceSupported(gatt)) {
                        // optionalServicesFound is always false from this path.
                        BleManager.this.mCallbacks.onServicesDiscovered(false);
                        // Request carries nothing to run in this library: its queue is drained.
                        initGatt(gatt).clear();
                        BleManager.this.mCallbacks.onDeviceReady();
                    } else {
                        BleManager.this.mCallbacks.onDeviceNotSupported();
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The system reuses the characteristic for the next change: each call keeps its own value.
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // The event itself does not say which kind it is, so the choice rests on what
                    // was last written to this characteristic's configuration descriptor; with no
                    // descriptor or any other value it goes to onCharacteristicNotified.
                    if (descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                        onCharacteristicIndicated(gatt, characteristic);
                    } else {
                        onCharacteristicNotified(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is captured on the system thread for the same reason as in
            // onCharacteristicChanged; a failed read reaches no hook.
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        characteristic.setValue(value);
                        onCharacteristicRead(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // A failed write is dropped: no hook runs and nothing here reports it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onCharacteristicWrite(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onDescriptorWrite(gatt, descriptor);
                    }
                }
            });
        }
    }
}
