/*
 * Bridges a Bluetooth manager and the page. The constructor registers this object for status, scan
 * and data events under hashCode, and onDestroy removes it by the same key, so events keep
 * arriving until onDestroy is called. Request methods answer through resolve or reject. Events go
 * to the four stored callbacks, and an event is dropped while its callback is unset.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.H5ErrorConst
import com.dravanex.medical.jsbridge.dravanex.jsbridge.JsLogicUtils
import com.dravanex.medical.jsbridge.dravanex.jsbridge.listener.BluetoothModuleListener
import com.dravanex.medical.utils.DataDecoderUtils
import com.dravanex.qnble.blemanage.constant.BleConst
import com.dravanex.qnble.bluetooth.BluetoothDataListener
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.bluetooth.BluetoothStatusListener
import com.dravanex.qnble.bluetooth.Characteristic
import com.dravanex.qnble.bluetooth.QNCharacteristic
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.qnble.utils.BleUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The page's side of the Bluetooth library: each method is a thin call of BluetoothManager, and
 * what the library reports goes to the functions given to registerBluetoothListener.
 */
class BluetoothModule(
    private val bluetoothManager: BluetoothManager,
    private val hashCode: Int,
    private val listener: BluetoothModuleListener
) : JsStaticModule(), BluetoothStatusListener, BluetoothManager.OnDeviceScanListener, BluetoothDataListener {

    /**
     * Set, or reset to null, only by registerBluetoothListener. Each registration replaces all
     * four, so a key the page leaves out turns that event off.
     */
    private var onDeviceFound: JBCallback? = null
    private var onConnectionStateChange: JBCallback? = null
    private var onValueChange: JBCallback? = null
    private var onAdapterStateChange: JBCallback? = null

    init {
        bluetoothManager.setListener(hashCode, this, this, this)
    }

    fun onDestroy() {
        bluetoothManager.removeListener(hashCode)
    }

    @JSBridgeMethod
    fun openBluetoothAdapter(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // checkBleReady gives a ready flag and an error code; when not ready, the code picks which
        // listener action runs before the page gets the same code through reject.
        val (ready, code) = JsLogicUtils.checkBleReady(mContext)
        if (ready) {
            responseOK(resolve)
            return
        }
        // Codes other than these three reach reject with no listener call.
        when (code) {
            H5ErrorConst.ERROR_BLUETOOTH_CLOSE -> listener.openBluetooth()
            H5ErrorConst.ERROR_LOCATION_PERMISSIONS_CLOSE -> listener.requestLocationPermission()
            H5ErrorConst.ERROR_POSITION_CLOSE -> listener.openLocationService()
        }
        responseError(reject, code)
    }

    @JSBridgeMethod
    fun getBluetoothAdapterState(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        responseOK(resolve, adapterState(BleUtils.isEnable(mContext)))
    }

    @JSBridgeMethod
    fun startBluetoothDevicesDiscovery(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // A missing interval or timeout reads as 0 through getInt. A value that is not a
            // number makes getInt throw, and the catch answers with the scan-start error.
            bluetoothManager.startBluetoothDevicesDiscovery(params.getInt("interval").toLong(), params.getInt("timeout").toLong())
            responseOK(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorConst.ERROR_START_SCAN)
        }
    }

    @JSBridgeMethod
    fun stopBluetoothDevicesDiscovery(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            bluetoothManager.stopBluetoothDevicesDiscovery()
            responseOK(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorConst.ERROR_STOP_SCAN)
        }
    }

    @JSBridgeMethod
    fun getBluetoothDevices(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        responseOK(resolve, devices(bluetoothManager.deviceMap.keys))
    }

    @JSBridgeMethod
    fun createBLEConnection(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        val deviceId = deviceId(params, reject) ?: return
        // OK is sent once the connect request is made, not when the device is connected; the
        // outcome arrives later through the connection-state callback.
        bluetoothManager.connectBluetooth(deviceId, params.getInt("timeout").toLong())
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun closeBLEConnection(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        val deviceId = deviceId(params, reject) ?: return
        bluetoothManager.disconnectBluetooth(deviceId)
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun getBLEDeviceCharacteristics(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        val deviceId = deviceId(params, reject) ?: return
        // Makes one entry per characteristic of each service listed for the device; a device
        // absent from the map gives an empty list, not an error.
        val characteristics = bluetoothManager.bluetoothGattServiceMap[deviceId].orEmpty().flatMap { service ->
            service.characteristics.map {
                Characteristic().apply {
                    serviceId = service.uuid.toString()
                    characteristicId = it.uuid.toString()
                }
            }
        }
        responseOK(resolve, QNCharacteristic().apply {
            this.deviceId = deviceId
            this.characteristics = characteristics
        })
    }

    @JSBridgeMethod
    fun notifyBLECharacteristicValueChange(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // A missing state key reads as false.
        characteristicCall(params, resolve, reject) { deviceId, serviceId, characteristicId ->
            bluetoothManager.notifyCharacteristic(deviceId, serviceId, characteristicId, params.getBoolean("state"))
        }
    }

    @JSBridgeMethod
    fun writeBLECharacteristicValue(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        characteristicCall(params, resolve, reject) { deviceId, serviceId, characteristicId ->
            bluetoothManager.writeCharacteristicValue(deviceId, serviceId, characteristicId, params.getString("value"))
        }
    }

    @JSBridgeMethod
    fun readBLECharacteristicValue(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // OK only reports that the manager accepted the read; this answer carries no value.
        characteristicCall(params, resolve, reject) { deviceId, serviceId, characteristicId ->
            bluetoothManager.readCharacteristicValue(deviceId, serviceId, characteristicId)
        }
    }

    @JSBridgeMethod
    fun registerBluetoothListener(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // The page's script sends each function as a callback id string, which getCallback turns
        // back into a JBCallback that can fire many times.
        onDeviceFound = params.getCallback("on_device_found")
        onConnectionStateChange = params.getCallback("on_connection_state_change")
        onValueChange = params.getCallback("on_value_change")
        onAdapterStateChange = params.getCallback("on_adapter_state_change")
        responseOK(resolve)
    }

    /** The deviceId of the params; null, with 1102 to the page, when it is missing. */
    private fun deviceId(params: JBMap, reject: JBCallback): String? {
        // An empty string counts as missing, the same as an absent key.
        val deviceId = params.getString("deviceId")
        if (deviceId.isNullOrEmpty()) {
            responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
            return null
        }
        return deviceId
    }

    /**
     * 1102 when an id is missing or the call throws (a value that is not hex), 1007 when the
     * library answers false.
     */
    private fun characteristicCall(
        params: JBMap, resolve: JBCallback, reject: JBCallback,
        call: (String, String, String) -> Boolean
    ) {
        try {
            // The id reads sit inside the try as well, so any exception from them or from call
            // answers with the argument error.
            val deviceId = params.getString("deviceId")
            val serviceId = params.getString("serviceId")
            val characteristicId = params.getString("characteristicId")
            // For example, {deviceId:'A', serviceId:'', characteristicId:'C'} stops here because
            // an empty serviceId counts as missing, and call never runs.
            if (deviceId.isNullOrEmpty() || serviceId.isNullOrEmpty() || characteristicId.isNullOrEmpty()) {
                responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
            } else if (call(deviceId, serviceId, characteristicId)) {
                responseOK(resolve)
            } else {
                responseError(reject, H5ErrorConst.ERROR_NO_CHARACTERISTIC_VALE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    private fun devices(ids: Collection<String>): JsonObject {
        val json = JsonObject()
        // Looks each id up in upper case in deviceMap and drops ids with no entry. For a scan
        // batch the ids come from the scan results, so a scanned id with no deviceMap entry is not
        // reported.
        val beans = ids.mapNotNull { bluetoothManager.deviceMap[it.uppercase()] }
        // DataDecoderUtils' text is parsed again so the list is embedded as a JSON element, not as
        // one quoted string.
        json.add("devices", JsonParser.parseString(DataDecoderUtils.toJson(beans)))
        return json
    }

    private fun adapterState(available: Boolean): JsonObject {
        val json = JsonObject()
        json.addProperty("available", available)
        json.addProperty("discovering", bluetoothManager.bleScannerState)
        return json
    }

    /**
     * Each batch sends only the devices of that batch, while getBluetoothDevices lists every key
     * of deviceMap.
     */
    override fun onScan(scanResults: HashMap<String, ScanResult>) {
        onDeviceFound?.let { responseOK(it, devices(scanResults.keys)) }
    }

    /**
     * isSuccess itself is not sent; the page reads discovering from the adapter state instead.
     */
    override fun onScan(isSuccess: Boolean) {
        onAdapterStateChange?.let { responseOK(it, adapterState(BleUtils.isEnable(mContext))) }
    }

    override fun bluetoothConnectStatus(mac: String?, status: String?) {
        val callback = onConnectionStateChange ?: return
        val json = JsonObject()
        json.addProperty("deviceId", mac)
        json.addProperty("state", status)
        // The code added below sits inside data, because responseOK wraps this object and sets the
        // top-level code to 0. Only the timeout and system-error states get one; every other state
        // carries no inner code.
        json.addProperty("connected", status == BleConst.CONNECT_STATE_CONNECTED)
        when (status) {
            BleConst.CONNECT_STATE_TIMEOUT_ERROR -> json.addProperty("code", H5ErrorConst.ERROR_CONNECT_TIMEOUT)
            BleConst.CONNECT_STATE_SYSTEM_ERROR -> json.addProperty("code", H5ErrorConst.ERROR_BLUETOOTH_SYSTEM)
        }
        responseOK(callback, json)
    }

    /**
     * The enabled state is read afresh here, and isSuccess becomes the location field.
     */
    override fun locationSwitchStatus(isSuccess: Boolean) {
        bluetoothAuthority(BleUtils.isEnable(mContext), isSuccess)
    }

    override fun bluetoothAuthority(blueToothOpen: Boolean, locationPermission: Boolean) {
        val callback = onAdapterStateChange ?: return
        // This event adds location to the adapter state, which getBluetoothAdapterState's answer
        // lacks.
        val json = adapterState(blueToothOpen)
        json.addProperty("location", locationPermission)
        responseOK(callback, json)
    }

    override fun bluetoothData(deviceAddress: String?, uuid: String?, type: String?, value: String?) {
        val callback = onValueChange ?: return
        val json = JsonObject()
        json.addProperty("deviceId", deviceAddress)
        // uuid and type are passed on as serviceId and characteristicId; value goes on as the
        // manager gave it.
        json.addProperty("serviceId", uuid)
        json.addProperty("characteristicId", type)
        json.addProperty("value", value)
        responseOK(callback, json)
    }

    /**
     * Left empty, so read and write completions reported here are not forwarded to the page.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun onDescribeWrite(characteristic: BluetoothGattCharacteristic?) {
    }
}
