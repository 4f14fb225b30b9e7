/*
 * Turns BleManagerCallbacks events into LocalBroadcastManager intents built from the
 * BleProfileService constants. onStart stores the address, announces STATE_CONNECTING and asks the
 * BleManager from createBleManager to connect. Later callbacks send broadcasts tagged with the
 * stored deviceAddress. A disconnect or an error ends in onDestroy, which closes the manager and
 * clears deviceAddress, mDeviceName and connected. The context constructor must be used before
 * onStart or any callback, because those paths read context and mBleManager.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

//应用层，操纵远端蓝牙服务的接口
public abstract class BleProfileServiceManager implements BleManagerCallbacks {


    private static final String TAG = "BleProfileServiceManager";
    protected Context context;
    /**
     * Created by the subclass and wired back to this object in the constructor. Several callbacks
     * cancel its pending mConnectTimeout runnable on its mHandler.
     */
    private BleManager<BleManagerCallbacks> mBleManager;
    /**
     * Set in onStart and attached to every broadcast. It is reset to null on disconnect and in
     * onDestroy.
     */
    protected String deviceAddress;
    private String mDeviceName;
    protected boolean connected;
    /**
     * Bound to the main looper. onDestroy only checks it for null; timeouts are cancelled through
     * mBleManager.mHandler instead.
     */
    protected Handler handler;

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @param context  访问系统资源
     */
    protected BleProfileServiceManager(final Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // createBleManager runs inside the base constructor, so fields declared in the subclass
        // are not yet initialized when it executes.
        mBleManager = createBleManager();
        // Registering this object here routes every manager event into the callback methods below.
        mBleManager.setGattCallbacks(this);
    }

    //创建蓝牙管理器
    protected abstract BleManager createBleManager();

    /**
     * Leaves context, handler and mBleManager null. onStart would then fail at
     * context.getSystemService.
     */
    protected BleProfileServiceManager() {
    }

    @Override
    public void onDeviceConnected() {
        connected = true;
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_CONNECTED);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        // The name carried here is the one read from the BluetoothDevice in onStart, and it may be
        // null.
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_NAME, mDeviceName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }


    @Override
    public void onDeviceDisconnected(final String address) {
        connected = false;
        // The name is cleared before the broadcast, so the DISCONNECTED intent carries an address
        // but no name.
        mDeviceName = null;
        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.mConnectTimeout);
        }
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        // The address is cleared only after it has been put into the broadcast above.
        deviceAddress = null;
        onDestroy();
    }

    @Override
    public void onServicesDiscovered(final boolean optionalServicesFound) {
        // Discovery counts as the end of the connection attempt, so the connect timeout is
        // cancelled here.
        mBleManager.mHandler.removeCallbacks(mBleManager.mConnectTimeout);
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        // Primary is always true on this path. onDeviceNotSupported sends the same action with
        // both flags false, so receivers tell the two cases apart by EXTRA_SERVICE_PRIMARY.
        broadcast.putExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, true);
        broadcast.putExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, optionalServicesFound);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceReady() {
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_DEVICE_READY);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported() {
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
        broadcast.putExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onBondingRequired() {
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_BOND_STATE);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        // Bond states use the BluetoothDevice constants, not the STATE_* values from
        // BleProfileService.
        broadcast.putExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onBonded() {
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_BOND_STATE);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onBatteryValueReceived(final int value) {
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_BATTERY_LEVEL);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(BleProfileService.EXTRA_BATTERY_LEVEL, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    @RequiresApi(api = 18)
    public void onError(final String message, final int errorCode) {
        // Broadcast the error locally
        final Intent broadcast = new Intent(BleProfileService.BROADCAST_ERROR);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(BleProfileService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(BleProfileService.EXTRA_ERROR_CODE, errorCode);
        // The error is broadcast before teardown, so receivers still get the address before
        // onDestroy sets it to null.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        // Close the device
        mBleManager.mHandler.removeCallbacks(mBleManager.mConnectTimeout);
        mBleManager.disconnect();
        onDestroy();
    }

    /**
     * Empty defaults; subclasses may override them to react to timeouts or system connect errors.
     */
    @Override
    public void onConnectTimeOut() {
    }

    @Override
    public void onSystemConnectError() {
    }

    //连接断后调用
    public void onDestroy() {
        // Any exception during close is printed and swallowed. The three fields are reset whenever
        // no exception occurs, even when mBleManager is null.
        try {
            if (mBleManager != null && handler != null) {
                mBleManager.mHandler.removeCallbacks(mBleManager.mConnectTimeout);
                mBleManager.close();
            }
            deviceAddress = null;
            mDeviceName = null;
            connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * STATE_CONNECTING is broadcast before the address is checked. For example, an empty address
     * still announces CONNECTING, then only logs, with no connect call and no later state
     * broadcast. The timeOut value is handed unchanged to mBleManager.connect.
     */
    public void onStart(final String bluetoothAddress, long timeOut) {
        //获取蓝牙设备地址
        deviceAddress = bluetoothAddress;

        final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_CONNECTING);
        broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, bluetoothAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = manager.getAdapter();
        if (!TextUtils.isEmpty(bluetoothAddress)) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, so only
            // well-formed addresses reach the null check.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
            if (device == null) {
                QNLogUtils.logAndWrite(TAG, "通过蓝牙地址获取蓝牙设备失败:" + bluetoothAddress);
                return;
            }
            // Stored so the later CONNECTED broadcast can carry the name; getName may return null.
            mDeviceName = device.getName();
            QNLogUtils.log(TAG, "开始连接设备时，设备绑定状态:" + device.getBondState());
            if (mBleManager != null) {
                mBleManager.connect(device, timeOut);
            } else {
                QNLogUtils.logAndWrite(TAG, "mBleManager还未初始化");
            }

        } else {
            QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备蓝牙地址异常:" + bluetoothAddress);
        }
    }
}
