/*
 * Robolectric tests of BluetoothManager connecting to a scanned device, exchanging characteristic
 * data and disconnecting. setUp resets the shared Bluetooth state and registers listeners that
 * record status and data callbacks as strings in events, and discovered services in services. It
 * then scans until the scale appears in deviceMap. connect opens the link, has the shadow GATT
 * accept it and idles the main looper so the resulting callbacks reach the listeners. Assertions
 * compare events in order, so each test reads the list exactly as the callbacks filled it.
 */
package com.dravanex.qnble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.dravanex.medical.idleUntil
import com.dravanex.qnble.bluetooth.BluetoothDataListener
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.bluetooth.BluetoothStatusListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleConnectTest {
    /**
     * Each status callback adds "mac status" and each data callback adds "address uuid type
     * value", in arrival order.
     */
    private val events = mutableListOf<String>()
    private val status = object : BluetoothStatusListener {
        override fun onScan(isSuccess: Boolean) {}
        override fun bluetoothConnectStatus(mac: String?, status: String?) { events += "$mac $status" }
        override fun locationSwitchStatus(isSuccess: Boolean) {}
        override fun bluetoothAuthority(blueToothOpen: Boolean, locationPermission: Boolean) {}
    }
    private val data = object : BluetoothDataListener {
        override fun bluetoothData(deviceAddress: String?, uuid: String?, type: String?, value: String?) { events += "$deviceAddress $uuid $type $value" }
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {}
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {}
        override fun onDescribeWrite(characteristic: BluetoothGattCharacteristic?) {}
    }
    private val services = mutableListOf<String>()
    private lateinit var manager: BluetoothManager

    @Before
    fun setUp() {
        resetBle()
        manager = BluetoothManager.getInstance(app)
        // Only the status and data listeners are given here.
        manager.setListener(1, status, null, data)
        manager.setBluetoothCharacteristicsListener { list, address -> services += "$address ${list.map { it.uuid }}" }
        manager.startBluetoothDevicesDiscovery(100, 0)
        scanAndRunJob(platformResult(SCALE_MAC, "Scale", advert(0x03 to bytes(0xE0, 0xFF))))
        idleUntil { manager.deviceMap.containsKey(SCALE_MAC) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(timeout: Long = 5000): BluetoothGatt {
        manager.connectBluetooth(SCALE_MAC, timeout)
        // The GATT client exists as soon as connectBluetooth returns, so it can be taken at once;
        // acceptConnection then reports the link as up.
        val gatt = currentGatt(manager)!!
        acceptConnection(gatt)
        idle()
        return gatt
    }

    @Test
    fun connectReportsServicesThenConnectedAndTheDrop() {
        val gatt = connect()
        // Services reach the characteristics listener as the address followed by the list of
        // service UUIDs.
        assertEquals(listOf("$SCALE_MAC connecting", "$SCALE_MAC connected"), events)
        assertEquals(listOf("$SCALE_MAC [$SERVICE]"), services)
        assertTrue(manager.connectedDevices.containsKey(SCALE_MAC))
        // Six seconds is past the 5000 ms timeout given to connect, yet events stay at two, so a
        // connected link gets no late timeout event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(2, events.size)
        // A drop from the remote side is reported as disconnect.
        shadowOf(gatt).notifyDisconnection(SCALE_MAC)
        idle()
        assertEquals("$SCALE_MAC disconnect", events.last())
    }

    @Test
    fun timeoutAndGattFailureAreReported() {
        // With a 500 ms timeout and no accepted link, 600 ms of looper time fires the timeout,
        // reports timeout_error and leaves no GATT client.
        manager.connectBluetooth(SCALE_MAC, 500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf("$SCALE_MAC connecting", "$SCALE_MAC timeout_error"), events)
        assertNull(currentGatt(manager))
        events.clear()
        // setUp runs again to reset the state and scan afresh before the second case.
        setUp()
        manager.connectBluetooth(SCALE_MAC, 5000)
        val gatt = currentGatt(manager)!!
        // A change to disconnected with status 133 before any connection is reported as
        // system_error.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(listOf("$SCALE_MAC connecting", "$SCALE_MAC system_error"), events)
    }

    @Test
    fun characteristicsOfTheConnectedDevice() {
        val gatt = connect()
        val characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC)
        // The shadow must allow notification on the characteristic before notifyCharacteristic can
        // enable it.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        assertTrue(manager.notifyCharacteristic(SCALE_MAC, "$SERVICE", "$CHARACTERISTIC", true))
        // Enabling notification writes ENABLE_NOTIFICATION_VALUE to the descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // The value is hex text: A1B2 is written as the bytes 0xA1 and 0xB2.
        assertTrue(manager.writeCharacteristicValue(SCALE_MAC, "$SERVICE", "$CHARACTERISTIC", "A1B2"))
        assertArrayEquals(bytes(0xA1, 0xB2), shadowOf(gatt).latestWrittenBytes)
        assertTrue(manager.readCharacteristicValue(SCALE_MAC, "$SERVICE", "$CHARACTERISTIC"))
        // The read returns the bytes just written, and after idle the data listener reports them
        // as upper-case hex A1B2.
        assertArrayEquals(bytes(0xA1, 0xB2), shadowOf(gatt).latestReadBytes)
        idle()
        assertEquals("$SCALE_MAC $SERVICE $CHARACTERISTIC A1B2", events.last())
        events.clear()
        // Each change reaches the data listener on its own and in order, 0A then 0B.
        for (value in listOf(0x0A, 0x0B)) {
            characteristic.value = bytes(value)
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        }
        idle()
        assertEquals(listOf("$SCALE_MAC $SERVICE $CHARACTERISTIC 0A", "$SCALE_MAC $SERVICE $CHARACTERISTIC 0B"), events)
        // Writing to a device with no connection returns false.
        assertFalse(manager.writeCharacteristicValue(OTHER_MAC, "$SERVICE", "$CHARACTERISTIC", "A1B2"))
    }

    @Test
    fun disconnectDropsTheLinkAndClearsCaches() {
        val gatt = connect()
        events.clear()
        // disconnectBluetooth reports disconnecting then disconnect, closes the link and empties
        // deviceMap, connectedDevices and bluetoothGattServiceMap.
        manager.disconnectBluetooth(SCALE_MAC)
        idle()
        assertEquals(listOf("$SCALE_MAC disconnecting", "$SCALE_MAC disconnect"), events)
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(manager.deviceMap.isEmpty() && manager.connectedDevices.isEmpty() && manager.bluetoothGattServiceMap.isEmpty())
    }

    @Test
    fun broadcastScaleIsConnectedWithoutGatt() {
        manager.stopBluetoothDevicesDiscovery()
        // Discovery restarts before the second device's scan result is fed in.
        manager.startBluetoothDevicesDiscovery(100, 0)
        scanAndRunJob(platformResult(OTHER_MAC, "QN-S3", qnS3Advert(false)))
        idleUntil { manager.deviceMap.containsKey(OTHER_MAC) }
        manager.connectBluetooth(OTHER_MAC, 5000)
        // For this device, connect reports connected at once, with no connecting step and no GATT
        // client created.
        assertEquals(listOf("$OTHER_MAC connected"), events)
        assertNull(currentGatt(manager))
    }
}
