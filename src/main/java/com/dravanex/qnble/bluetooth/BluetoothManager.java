/*
 * Singleton over BLE scanning and a single GATT connection. Scan output arrives through
 * onDeviceScanListener: single results fill the static deviceMap and scanResult maps, and batches
 * go to the registered scan listeners. connectBluetooth looks up a scanned MAC and starts the
 * connection through the base class. GATT events come back through the ScaleBleManagerCallback
 * methods, which update bleConnectStatus and connectedDevices and fan out to the status and data
 * listener maps, all keyed by the hash code given to setListener. Scanning must come before
 * connecting, and every disconnect or connect failure clears the scan data, so a fresh scan is
 * needed before the next connect.
 */
package com.dravanex.qnble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.dravanex.qnble.bean.DeviceBean;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.BleScanServiceManager;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BluetoothManager extends BleProfileServiceManager implements
        BluetoothManagerBleManager.ScaleBleManagerCallback {

    private static final String TAG = "BluetoothManager";
    private static BluetoothManager instance;
    /**
     * The listener maps are keyed by String.valueOf of the hash code passed to setListener; being
     * static, they outlive disconnectBluetooth resetting instance.
     */
    private static HashMap<String, BluetoothStatusListener> bluetoothStatusListeners = new HashMap<>();
    private static HashMap<String, OnDeviceScanListener> mOnDeviceScanListeners = new HashMap<>();
    /**
     * GATT services per device address, filled by OnBLEDeviceCharacteristics and emptied by
     * clearData and at the start of connectBluetooth.
     */
    private static HashMap<String, List<BluetoothGattService>> bluetoothGattServiceMap = new HashMap<>();
    /**
     * DeviceBean per MAC built from scan data; onDeviceConnected copies the entry for the
     * connected address into connectedDevices.
     */
    private static HashMap<String, DeviceBean> deviceMap = new HashMap<>();
    /**
     * Raw ScanResult per MAC; connectBluetooth does nothing for a MAC that is not present here.
     */
    private static HashMap<String, ScanResult> scanResult = new HashMap<>();
    private static HashMap<String, DeviceBean> connectedDevices = new HashMap<>();
    private static HashMap<String, BluetoothDataListener> bluetoothDataListeners = new HashMap<>();
    private BluetoothManagerBleManager bluetoothManagerBleManager;
    private BluetoothCharacteristicsListener bluetoothCharacteristicsListener;

    /**
     * Lets onScan(true) and onScan(false) reach status listeners only on a real change of scan
     * state.
     */
    private boolean mIsScanning = false;
    /**
     * Last connection status: "" until the first event, then one of connecting, connected,
     * disconnecting, disconnect, system_error or timeout_error.
     */
    private String bleConnectStatus = "";

    private BleScanServiceManager.OnDeviceScanListener onDeviceScanListener = new BleScanServiceManager.OnDeviceScanListener() {

        @Override
        public void onScan(ScanResult result) {

            // A later advertisement from the same MAC replaces both the DeviceBean and the
            // ScanResult entry.
            DeviceBean deviceBean = new DeviceBean();
            deviceBean.setName(result.getTruthLocalName());
            deviceBean.setDeviceId(result.getMac());
            deviceBean.setRssi(result.getRssi());

            // Only the first manufacturer entry is used; when there is none, advertisData is left
            // unset.
            SparseArray<byte[]> scanData = result.getScanRecord().getManufacturerSpecificData();

            if (scanData != null && scanData.size() > 0) {
                // manufacturer id as two little-endian bytes, followed by its data
                int manId = scanData.keyAt(0);
                String mData = BleUtils.bytesToHexStr(scanData.valueAt(0));
                // For manufacturer id 0x1234, lowByte is 0x34 and the shifted value is 0x12, so
                // the prefix is "3412", followed by the hex of the data.
                int lowByte = manId & 255;
                manId >>= 8;
                String s = String.format("%02X%02X", lowByte, manId & 255);
                s += mData;
                deviceBean.setAdvertisData(s);
            }

            // UUIDs are stored upper-cased, and an empty array rather than null is stored when the
            // advertisement lists none.
            List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
            if (null != parcelUuids && !parcelUuids.isEmpty()) {
                int num = parcelUuids.size();
                String[] serviceUUID = new String[num];
                for (int j = 0; j < parcelUuids.size(); j++) {
                    serviceUUID[j] = parcelUuids.get(j).getUuid().toString().toUpperCase();
                }
                deviceBean.setAdvertisServiceUUIDs(serviceUUID);
            } else {
                deviceBean.setAdvertisServiceUUIDs(new String[0]);
            }

            deviceMap.put(deviceBean.getDeviceId(), deviceBean);
            scanResult.put(result.getMac(), result);
        }

        @Override
        public void onScan(HashMap<String, ScanResult> scanResults) {
            // The batch goes unchanged to every registered scan listener, and entries with a null
            // value are skipped.
            Iterator<String> iterator = mOnDeviceScanListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String hashcode = iterator.next();
                OnDeviceScanListener onDeviceScanListener = mOnDeviceScanListeners.get(hashcode);
                if (onDeviceScanListener != null) {
                    onDeviceScanListener.onScan(scanResults);
                }
            }
        }
    };

    private BluetoothManager() {}

    @Override
    protected BleManager createBleManager() {

        // Built once from the context held by the base class, then reused by every later call.
        if (bluetoothManagerBleManager == null) {
            bluetoothManagerBleManager = new BluetoothManagerBleManager(context);
        }
        return bluetoothManagerBleManager;
    }

    private BluetoothManager(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered on the context held by the base class, so that adapter on/off and location
        // provider changes reach the status listeners. The receiver is static, like the maps it
        // serves: a manager built after disconnectBluetooth takes over the earlier registration
        // rather than adding a second one, so each change reaches a listener once.
        try {
            context.unregisterReceiver(bluetoothChange);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        context.registerReceiver(bluetoothChange, filter);
    }

    private static BroadcastReceiver bluetoothChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts that carry no action are ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED :
                    // Only the final STATE_OFF and STATE_ON values notify listeners; intermediate
                    // states and the -1 default fall through. Location state is read fresh from
                    // BleUtils for each listener.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_OFF : // 关闭状态

                            Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
                            while (iterator.hasNext()) {
                                String hashCode = iterator.next();
                                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(hashCode);
                                if (bluetoothStatusListener != null) {
                                    bluetoothStatusListener.bluetoothAuthority(false, BleUtils.isLocationOpen(context));
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_ON : // 开启状态

                            Iterator<String> iterator1 = bluetoothStatusListeners.keySet().iterator();
                            while (iterator1.hasNext()) {
                                String hashCode = iterator1.next();
                                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(hashCode);
                                if (bluetoothStatusListener != null) {
                                    bluetoothStatusListener.bluetoothAuthority(true, BleUtils.isLocationOpen(context));
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION :
                    // A provider change carries no adapter state, so BleUtils.isEnable is queried
                    // together with the location state.
                    Iterator<String> iterator1 = bluetoothStatusListeners.keySet().iterator();
                    while (iterator1.hasNext()) {
                        String hashCode = iterator1.next();
                        BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(hashCode);
                        if (bluetoothStatusListener != null) {
                            bluetoothStatusListener.bluetoothAuthority(BleUtils.isEnable(context), BleUtils.isLocationOpen(context));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 开启蓝牙扫描
     */
    public void startBluetoothDevicesDiscovery(long scanInterval, long scanOutTime) {

        // Keeping the previous value means a repeated start restarts the scan without sending a
        // second onScan(true).
        boolean wasScanning = mIsScanning;
        mIsScanning = true;
        // The shared config is used when present and a default-built one otherwise; a scanOutTime
        // of zero or less leaves the timeout unchanged.
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (null == config) {
            config = ScanConfig.builder().build();
        }
        if (scanOutTime > 0) {
            config.setScanOutTime(scanOutTime);
        }
        if (scanInterval > 0) {
            // The interval goes into a static field of BleScanService, so it stays in force for
            // later calls that pass zero or less.
            BleScanService.interval = scanInterval;
        }
        BleScanService.startScan(context, TAG,onDeviceScanListener);
        if (!wasScanning && !bluetoothStatusListeners.isEmpty()) {
            Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String hashCode = iterator.next();
                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(hashCode);
                if (bluetoothStatusListener != null) {
                    bluetoothStatusListener.onScan(true);
                }
            }
        }
    }

    public boolean getBleScannerState() {
        return mIsScanning;
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBluetoothDevicesDiscovery() {

        // The stop request is always sent, but listeners hear onScan(false) only if a scan was
        // marked as running.
        boolean wasScanning = mIsScanning;
        mIsScanning = false;
        BleScanService.stop(context);

        if (wasScanning && !bluetoothStatusListeners.isEmpty()) {
            Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String hashCode = iterator.next();
                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(hashCode);
                if (bluetoothStatusListener != null) {
                    bluetoothStatusListener.onScan(false);
                }
            }
        }
    }

    /**
     * Returns the live static map rather than a copy, so callers see later scans and the emptying
     * done by clearData.
     */
    public HashMap<String, DeviceBean> getDeviceMap() {
        return deviceMap;
    }

    /**
     * Live map that holds only entries added by onDeviceConnected and loses them on clearData.
     */
    public HashMap<String, DeviceBean> getConnectedDevices() {
        return connectedDevices;
    }

    public HashMap<String, List<BluetoothGattService>> getBluetoothGattServiceMap() {
        return bluetoothGattServiceMap;
    }

    public void setBluetoothCharacteristicsListener(BluetoothCharacteristicsListener bluetoothCharacteristicsListener) {
        this.bluetoothCharacteristicsListener = bluetoothCharacteristicsListener;
    }

    /**
     * Runs on disconnectBluetooth, onDeviceDisconnected, onSystemConnectError and
     * onConnectTimeOut. Because it also empties scanResult, connectBluetooth then ignores every
     * MAC until a new scan reports it again.
     */
    private void clearData() {
        deviceMap.clear();
        scanResult.clear();
        connectedDevices.clear();
        bluetoothGattServiceMap.clear();
    }

    /**
     * The first context passed creates the instance and registers the receiver. Later contexts are
     * ignored until disconnectBluetooth sets instance back to null.
     */
    public static BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    public void connectBluetooth(final String mac, long connectTimeOut) {

        // Services of an earlier device are dropped first, even when the MAC then turns out to be
        // unknown.
        bluetoothGattServiceMap.clear();
        ScanResult scanResult1 = scanResult.get(mac);
        // A MAC never seen in a scan, or cleared since, returns with no status callback at all.
        if (scanResult1 == null) {
            return;
        }

        // When BleUtils.isRadioScale holds, no GATT connection is made: the address is recorded
        // and onDeviceConnected runs at once, so listeners see "connected" directly.
        if (BleUtils.isRadioScale(scanResult1)) {
            deviceAddress = scanResult1.getMac();
            onDeviceConnected();
        } else {
            // An existing link is dropped first, since only one deviceAddress is tracked.
            if (connected) {
                bluetoothManagerBleManager.disconnect();
            }

            Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
            while (iterator.hasNext()) {
                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
                if (bluetoothStatusListener != null) {
                    bleConnectStatus = "connecting";
                    bluetoothStatusListener.bluetoothConnectStatus(mac, "connecting");
                }
            }
            // The connect itself and its timeout are handled by the base class onStart.
            super.onStart(mac, connectTimeOut);
        }
    }

    public String getBleConnectStatus() {

        return bleConnectStatus;
    }

    /**
     * Returns deviceAddress, which the notify, write and read methods compare with their mac
     * argument.
     */
    public String getCurrentMac() {
        return deviceAddress;
    }

    /**
     * Clears all scan and connection data and sends "disconnecting" when a link is up. It then
     * tears down the base service and drops the singleton, so the next getInstance builds a new
     * manager. Listener maps are kept, and mac is only passed on to listeners.
     */
    public void disconnectBluetooth(String mac) {
        clearData();
        if (bluetoothManagerBleManager != null && connected) {
            Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
            while (iterator.hasNext()) {
                BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
                if (bluetoothStatusListener != null) {
                    bleConnectStatus = "disconnecting";
                    bluetoothStatusListener.bluetoothConnectStatus(mac, "disconnecting");
                }
            }
            bluetoothManagerBleManager.disconnect();
        }

        super.onDestroy();
        instance = null;
    }

    @Override
    public void onReceiveData(final BluetoothGattCharacteristic characteristic) {
        if (bluetoothDataListeners.isEmpty()) {
            return;
        }

        // Each data listener gets the current deviceAddress, the service and characteristic UUIDs
        // as strings, and the value converted by BleUtils.bytesToHexStr.
        Iterator<String> iterator = bluetoothDataListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String hashCode = iterator.next();
            BluetoothDataListener listener = bluetoothDataListeners.get(hashCode);
            Log.d(TAG, "onReceiveData----hashCode----" + hashCode);
            if (listener != null) {
                listener.bluetoothData(deviceAddress,
                        characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString(),
                        BleUtils.bytesToHexStr(characteristic.getValue()));
            }
        }
    }

    @Override
    public void OnBLEDeviceCharacteristics(List<BluetoothGattService> services) {
        // Services are stored under deviceAddress, the value getCurrentMac returns.
        bluetoothGattServiceMap.put(deviceAddress, services);
        if (bluetoothCharacteristicsListener != null) {
            bluetoothCharacteristicsListener.bluetoothCharacteristic(services, deviceAddress);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothDataListeners.isEmpty()) {
            return;
        }

        Iterator<String> iterator = bluetoothDataListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String hashCode = iterator.next();
            BluetoothDataListener listener = bluetoothDataListeners.get(hashCode);
            Log.d(TAG, "onCharacteristicWrite----hashCode----" + hashCode);
            if (listener != null) {
                listener.onCharacteristicWrite(gatt, characteristic);
            }
        }
    }

    @Override
    public void onDeviceConnected() {
        // The base class is updated first. A device missing from deviceMap is still reported as
        // connected but is not added to connectedDevices.
        super.onDeviceConnected();
        bleConnectStatus = "connected";

        DeviceBean deviceBean = deviceMap.get(deviceAddress);
        Log.d("onDeviceConnected", "已连接----" + deviceAddress);
        if (deviceBean != null) {
            connectedDevices.put(deviceAddress, deviceBean);
        }

        Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
        while (iterator.hasNext()) {
            BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.bluetoothConnectStatus(deviceAddress, "connected");
            }
        }
    }

    @Override
    public void onDeviceDisconnected(String mac) {
        super.onDeviceDisconnected(mac);

        // Scan and service data are cleared before listeners hear "disconnect", so a listener that
        // reconnects from this callback needs a fresh scan first.
        clearData();
        bleConnectStatus = "disconnect";

        Log.d("onDeviceDisconnected", "断开连接----" + mac);
        connectedDevices.remove(mac);

        Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
        while (iterator.hasNext()) {
            BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.bluetoothConnectStatus(mac, "disconnect");
            }
        }
    }

    @Override
    public void onLinklossOccur() {
        // Link loss only updates the base class; no status is sent to listeners here.
        super.onLinklossOccur();
    }

    @Override
    public void onSystemConnectError() {
        // After clearing data, the failure is reported with the current deviceAddress.
        super.onSystemConnectError();
        clearData();
        bleConnectStatus = "system_error";

        Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
        while (iterator.hasNext()) {
            BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.bluetoothConnectStatus(deviceAddress, "system_error");
            }
        }
    }

    @Override
    public void onConnectTimeOut() {
        // Like onSystemConnectError, but bleConnectStatus becomes timeout_error.
        super.onConnectTimeOut();

        clearData();
        bleConnectStatus = "timeout_error";

        Iterator<String> iterator = bluetoothStatusListeners.keySet().iterator();
        while (iterator.hasNext()) {
            BluetoothStatusListener bluetoothStatusListener = bluetoothStatusListeners.get(iterator.next());
            if (bluetoothStatusListener != null) {
                bluetoothStatusListener.bluetoothConnectStatus(deviceAddress, "timeout_error");
            }
        }
    }

    /**
     * The three listeners share one key, so calling again with the same hashCode replaces all
     * three. Null listeners may be stored and are skipped by every dispatch loop.
     */
    public void setListener(int hashCode,
                            BluetoothStatusListener bluetoothStatusListener,
                            OnDeviceScanListener onDeviceScanListener,
                            BluetoothDataListener bluetoothDataListener) {
        Log.d(TAG, "setListener----hashCode----" + hashCode);
        bluetoothStatusListeners.put(String.valueOf(hashCode), bluetoothStatusListener);
        mOnDeviceScanListeners.put(String.valueOf(hashCode), onDeviceScanListener);
        bluetoothDataListeners.put(String.valueOf(hashCode), bluetoothDataListener);
    }

    /**
     * Removes all three listeners stored under the key in one call.
     */
    public void removeListener(int hashCode) {
        Log.d(TAG, "removeListener----hashCode----" + hashCode);
        bluetoothDataListeners.remove(String.valueOf(hashCode));
        bluetoothStatusListeners.remove(String.valueOf(hashCode));
        mOnDeviceScanListeners.remove(String.valueOf(hashCode));
    }

    @Override
    public void onDescribeWrite(BluetoothGattCharacteristic characteristic) {
        if (bluetoothDataListeners.isEmpty()) {
            return;
        }
        Iterator<String> iterator = bluetoothDataListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String hashCode = iterator.next();
            BluetoothDataListener listener = bluetoothDataListeners.get(hashCode);
            Log.d(TAG, "onDescribeWrite----hashCode----" + hashCode);
            if (listener != null) {
                listener.onDescribeWrite(characteristic);
            }
        }
    }

    /**
     * Acts only on the connected address and only when enabling; with isEnabled false or another
     * mac it returns false without touching the GATT. mac must not be null.
     */
    public boolean notifyCharacteristic(String mac, String serviceUUID, String characteristicUUID, boolean isEnabled) {
        if (isEnabled && mac.equals(deviceAddress)) {
            return bluetoothManagerBleManager.notifyCharacteristic(serviceUUID, characteristicUUID);
        } else {
            return false;
        }
    }

    /**
     * value is handed to the GATT layer, which converts it with ParserUtils.Hex2Bytes; any mac
     * other than deviceAddress returns false.
     */
    public boolean writeCharacteristicValue(String mac, String serviceUUID, String characteristicUUID, String value) {
        if (mac.equals(deviceAddress)) {
            return bluetoothManagerBleManager.writeCharacteristicValue(serviceUUID, characteristicUUID, value);
        }
        return false;
    }

    /**
     * The value comes back later through onCharacteristicRead and onReceiveData.
     */
    public boolean readCharacteristicValue(String mac, String serviceUUID, String characteristicUUID) {
        if (mac.equals(deviceAddress)) {
            return bluetoothManagerBleManager.readCharacteristicValue(serviceUUID, characteristicUUID);
        }
        return false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (bluetoothDataListeners.isEmpty()) {
            return;
        }

        Iterator<String> iterator = bluetoothDataListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String hashCode = iterator.next();
            BluetoothDataListener listener = bluetoothDataListeners.get(hashCode);
            Log.d(TAG, "onCharacteristicRead----hashCode----" + hashCode);
            if (listener != null) {
                listener.onCharacteristicRead(gatt, characteristic);
            }
        }
    }

    /**
     * Receives whole batches of scan results, relayed from the batch callback of
     * onDeviceScanListener.
     */
    public interface OnDeviceScanListener {

        void onScan(HashMap<String, ScanResult> scanResults);
    }

}
