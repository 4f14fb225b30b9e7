/*
 * Robolectric tests that drive HtmlActivity's JavaScript bridge as the page would and check the
 * scripts it evaluates back into the WebView. call hands a method name and JSON params to the
 * native interface, with resolve and reject ids 1 and 2. evaluated then runs the main-looper tasks
 * that are due and collects each new script. Answers come back as QNBridge._invoke with the id: 1
 * resolves, 2 rejects, and 3 to 5 are the listener ids the page registers. setUp resets the shared
 * Bluetooth state and store and builds a fresh activity for each test.
 */
package com.dravanex.medical

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.dravanex.medical.activity.HtmlActivity
import com.dravanex.medical.api.Api
import com.dravanex.medical.jsbridge.dravanex.jsbridge.QNJsbridge
import com.dravanex.qnble.CHARACTERISTIC
import com.dravanex.qnble.OTHER_MAC
import com.dravanex.qnble.SCALE_MAC
import com.dravanex.qnble.SERVICE
import com.dravanex.qnble.acceptConnection
import com.dravanex.qnble.adapter
import com.dravanex.qnble.advert
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.bytes
import com.dravanex.qnble.currentGatt
import com.dravanex.qnble.platformResult
import com.dravanex.qnble.resetBle
import com.dravanex.qnble.scanAndRunJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BluetoothModuleTest {
    private lateinit var controller: ActivityController<HtmlActivity>
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)

    @Before
    fun setUp() {
        resetBle()
        clearStore()
        Api.customUrl = "http://localhost:9001"
        controller = Robolectric.buildActivity(HtmlActivity::class.java).setup()
    }

    /** Calls a bridge method as the page does; returns the scripts its answers evaluated. */
    private fun call(method: String, params: String): List<String> {
        // The last script before the call is the baseline, so only answers produced by this call
        // are returned.
        val last = shadowOf(web).lastEvaluatedJavascript
        (shadowOf(web).getJavascriptInterface(QNJsbridge.INTERFACE_NAME) as QNJsbridge.NativeInterface)
            .call(method, """{"params":$params,"resolve":"__cb:1","reject":"__cb:2"}""")
        return evaluated(last)
    }

    /** Runs the main looper, collecting every script evaluated after [last]. */
    private fun evaluated(last: String? = shadowOf(web).lastEvaluatedJavascript): List<String> {
        val scripts = mutableListOf<String>()
        var previous = last
        val looper = shadowOf(Looper.getMainLooper())
        // Runs only tasks already due; a scheduled time of 0 ends the loop, and tasks set for a
        // later uptime stay queued.
        while (looper.nextScheduledTaskTime.toMillis() in 1..android.os.SystemClock.uptimeMillis()) {
            looper.runOneTask()
            val current = shadowOf(web).lastEvaluatedJavascript
            // Compared by identity, so the same text evaluated twice still counts twice, a task
            // that evaluates nothing adds nothing, and a task evaluating two scripts contributes
            // only its last.
            if (current !== previous) scripts += current
            previous = current
        }
        return scripts
    }

    @Test
    fun openAdapterChecksBluetoothThenPermission() {
        // Bluetooth off is checked first: reject 1002 and the Bluetooth settings screen. With
        // Bluetooth on, a denied fine-location permission gives 1001 and a permission request;
        // once it is granted, the call resolves with code 0.
        shadowOf(adapter).setEnabled(false)
        assertEquals(listOf("QNBridge._invoke(2,[{\"code\":1002}])"), call("openBluetoothAdapter", "{}"))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf("QNBridge._invoke(2,[{\"code\":1001}])"), call("openBluetoothAdapter", "{}"))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf("QNBridge._invoke(1,[{\"code\":0}])"), call("openBluetoothAdapter", "{}"))
    }

    @Test
    fun pageScansConnectsWritesAndHearsValues() {
        // Listener ids 3, 4 and 5 are the ones that later device-found, connection-state and
        // value-change answers carry.
        call("registerBluetoothListener", """{"on_device_found":"__cb:3","on_connection_state_change":"__cb:4","on_value_change":"__cb:5"}""")
        call("startBluetoothDevicesDiscovery", """{"interval":100}""")
        // Two results: one advertises bytes E0 FF as a complete 16-bit service list (type 0x03);
        // the other has an empty advertisement.
        scanAndRunJob(platformResult(SCALE_MAC, "Scale", advert(0x03 to bytes(0xE0, 0xFF))), platformResult(OTHER_MAC, "Other", advert()))
        idleUntil { BluetoothManager.getInstance(activity).deviceMap.size == 2 }
        // Waits 50 ms of real time, then advances the main looper by 200 ms, twice the interval of
        // 100, so a found-device report due within that interval has run before the last script is
        // read.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        val found = shadowOf(web).lastEvaluatedJavascript
        assertTrue(found, found.startsWith("QNBridge._invoke(3,") && found.contains(SCALE_MAC) && found.contains(OTHER_MAC))
        val devices = call("getBluetoothDevices", "{}").single()
        assertTrue(devices.contains(SCALE_MAC) && devices.contains(OTHER_MAC))

        val before = shadowOf(web).lastEvaluatedJavascript
        call("createBLEConnection", """{"deviceId":"$SCALE_MAC","timeout":5000}""")
        // acceptConnection plays the device side on the gatt the manager just opened; the
        // connected state then reaches listener 4.
        acceptConnection(currentGatt(BluetoothManager.getInstance(activity))!!)
        assertTrue(evaluated(before).any { it.startsWith("QNBridge._invoke(4,") && it.contains("\"state\":\"connected\"") })
        assertTrue(call("getBLEDeviceCharacteristics", """{"deviceId":"$SCALE_MAC"}""").single().contains("\"characteristicId\":\"$CHARACTERISTIC\""))
        val ids = """"deviceId":"$SCALE_MAC","serviceId":"$SERVICE","characteristicId":"$CHARACTERISTIC""""
        // Other scripts may be evaluated during the write, so only the presence of the code 0
        // answer is checked.
        assertTrue(call("writeBLECharacteristicValue", """{$ids,"value":"A1B2"}""").contains("QNBridge._invoke(1,[{\"code\":0}])"))
        val gatt = currentGatt(BluetoothManager.getInstance(activity))!!
        val characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC)
        characteristic.value = bytes(0x0A)
        // Sets the value, then feeds the change straight to the gatt's registered callback as the
        // system would; evaluated() then runs the posted work, and the value reaches listener 5 as
        // hex 0A.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        assertTrue(evaluated().any { it.startsWith("QNBridge._invoke(5,") && it.contains("\"value\":\"0A\"") })
        // Params without deviceId and characteristicId are rejected with 1102.
        assertEquals(listOf("QNBridge._invoke(2,[{\"code\":1102}])"), call("readBLECharacteristicValue", """{"serviceId":"$SERVICE"}"""))
        // The disconnect state reaches the connection listener while the close call's tasks run.
        assertTrue(call("closeBLEConnection", """{"deviceId":"$SCALE_MAC"}""").any { it.contains("\"state\":\"disconnect\"") })
    }

    @Test
    fun destroyingTheScreenRemovesItsListener() {
        // Reads the private static listener map by reflection; the activity is registered under
        // its hashCode string, and the key must be gone after destroy.
        val listeners = BluetoothManager::class.java.getDeclaredField("bluetoothStatusListeners").apply { isAccessible = true }.get(null) as Map<*, *>
        assertTrue(listeners.containsKey(activity.hashCode().toString()))
        controller.pause().stop().destroy()
        assertFalse(listeners.containsKey(activity.hashCode().toString()))
    }
}
