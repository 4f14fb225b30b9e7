package com.dravanex.qnble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.dravanex.medical.runJob
import com.dravanex.qnble.blemanage.profile.BleManager
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.scanner.BleScanManager
import com.dravanex.qnble.scanner.BleScanService
import com.dravanex.qnble.scanner.ScanConfigManager
import com.dravanex.qnble.utils.BleUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

val app: Context get() = RuntimeEnvironment.getApplication()
val adapter: BluetoothAdapter get() = BleUtils.getBluetoothAdapter(app)

const val SCALE_MAC = "C8:B2:00:00:00:01"
const val OTHER_MAC = "C8:B2:00:00:00:02"
val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
val CHARACTERISTIC: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

/**
 * The library keeps process-wide singletons, which outlive Robolectric's per-test application:
 * each test starts them anew, with Bluetooth on and location granted and on.
 */
fun resetBle() {
    for ((cls, field) in listOf(BluetoothManager::class.java to "instance", BleScanManager::class.java to "instance",
            BleScanService::class.java to "deviceScanListener")) {
        cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    BleScanService.stop(app)
    ScanConfigManager.getInstance().config.scanOutTime = 0
    for (map in listOf("bluetoothStatusListeners", "mOnDeviceScanListeners", "bluetoothDataListeners", "deviceMap", "scanResult")) {
        (BluetoothManager::class.java.getDeclaredField(map).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    shadowOf(adapter).setEnabled(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Advertising bytes: flags, then each (type, data) as a length-type-value structure. */
fun advert(vararg structures: Pair<Int, ByteArray>): ByteArray =
    byteArrayOf(2, 1, 6) + structures.flatMap { (type, data) -> listOf((data.size + 1).toByte(), type.toByte()) + data.toList() }

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** A QN-S3 broadcast scale; bit 7 of raw byte 20 says it measures body fat. */
fun qnS3Advert(bodyFat: Boolean): ByteArray {
    val data = ByteArray(22).also { it[13] = 0x34; it[14] = 0x12; it[6] = if (bodyFat) 0x80.toByte() else 0 }
    return advert(0x09 to "QN-S3".toByteArray(), 0xFF to bytes(0xFF, 0xFF) + data)
}

/** A WSP scale: the Weight Scale service 181d, company ffff, total users at 2 and registered at 3. */
fun wspAdvert(): ByteArray = advert(0x03 to bytes(0x1D, 0x18), 0xFF to bytes(0xFF, 0xFF) + ByteArray(16).also { it[2] = 8; it[3] = 2 })

fun platformResult(mac: String, name: String, record: ByteArray, rssi: Int = -60): android.bluetooth.le.ScanResult {
    val device = adapter.getRemoteDevice(mac)
    shadowOf(device).setName(name)
    return android.bluetooth.le.ScanResult(device, android.bluetooth.le.ScanRecord.parseFromBytes(record), rssi, 0L)
}

/** Adds the advertisements to Robolectric's scanner, then runs the scan job BluetoothManager queued. */
fun scanAndRunJob(vararg results: android.bluetooth.le.ScanResult) {
    results.forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(it) }
    runJob(BleScanService::class.java, Intent(BleScanService.ACTION_START_SCAN).putExtra(BleScanService.EXTRA_SCAN_ID, "BluetoothManager"))
}

/** A GATT service with one characteristic that notifies, reads and writes. */
fun scaleService(): BluetoothGattService {
    val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
    characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    return BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).also { it.addCharacteristic(characteristic) }
}

/** The GATT connection BluetoothManager's BleManager holds. */
fun currentGatt(manager: BluetoothManager): BluetoothGatt? {
    val bleManager = BluetoothManager::class.java.getDeclaredField("bluetoothManagerBleManager").apply { isAccessible = true }.get(manager)
    return BleManager::class.java.getDeclaredField("mBluetoothGatt").apply { isAccessible = true }.get(bleManager) as BluetoothGatt?
}

/** The scale accepts the connection and offers its service. */
fun acceptConnection(gatt: BluetoothGatt) {
    shadowOf(gatt).addDiscoverableService(scaleService())
    shadowOf(gatt).notifyConnection(gatt.device.address)
}
