/*
 * Robolectric tests of BLE scanning. They cover BluetoothManager and BleScanService turning
 * platform scan results into DeviceBean entries and ScanResult callbacks, reporting failures as
 * local broadcasts, recognising scale types from advertisement records, and passing adapter and
 * location changes to status listeners. setUp resets the shared Bluetooth state and registers a
 * status listener that records scan, connect and authority events in events. It also registers a
 * batch listener that records each delivered batch's device addresses in batches. localBroadcasts
 * registers a receiver with LocalBroadcastManager and returns the list it fills, so a test can
 * check which broadcasts arrived and in what order.
 */
package com.dravanex.qnble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dravanex.medical.idleUntil
import com.dravanex.medical.runJob
import com.dravanex.qnble.bean.DeviceBean
import com.dravanex.qnble.blemanage.profile.CheckException
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.bluetooth.BluetoothStatusListener
import com.dravanex.qnble.scanner.BleScanService
import com.dravanex.qnble.scanner.BleScanServiceManager
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.qnble.utils.ScaleBleUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class BleScanTest {
    private val events = mutableListOf<String>()
    /**
     * Each batch is kept as a set of addresses, so the order within a batch does not matter.
     */
    private val batches = mutableListOf<Set<String>>()
    private val status = object : BluetoothStatusListener {
        override fun onScan(isSuccess: Boolean) { events += "scan $isSuccess" }
        override fun bluetoothConnectStatus(mac: String?, status: String?) { events += "$mac $status" }
        override fun locationSwitchStatus(isSuccess: Boolean) {}
        override fun bluetoothAuthority(blueToothOpen: Boolean, locationPermission: Boolean) { events += "authority $blueToothOpen $locationPermission" }
    }
    private lateinit var manager: BluetoothManager

    @Before
    fun setUp() {
        resetBle()
        manager = BluetoothManager.getInstance(app)
        manager.setListener(1, status, { batches += it.keys }, null)
    }

    private fun localBroadcasts(vararg actions: String): MutableList<Intent> {
        val received = mutableListOf<Intent>()
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, filter)
        return received
    }

    @Test
    fun scanFillsDeviceMapAndBatchesResults() {
        manager.startBluetoothDevicesDiscovery(100, 0)
        // The scale comes at RSSI -50; the other record lists UUID bytes 1D 18, which return as
        // the full 0000181D UUID, and its 0xFF field 34 12 01 02 returns as advertisData 34120102.
        scanAndRunJob(platformResult(SCALE_MAC, "QN-S3", qnS3Advert(false), -50), platformResult(OTHER_MAC, "Other", advert(0x03 to bytes(0x1D, 0x18), 0xFF to bytes(0x34, 0x12, 1, 2))))
        // A single platform scan is running during discovery.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        idleUntil { manager.deviceMap.size == 2 }
        val scale = manager.deviceMap[SCALE_MAC]!!
        assertEquals("QN-S3", scale.name)
        assertEquals(-50, scale.rssi)
        assertEquals("34120102", manager.deviceMap[OTHER_MAC]!!.advertisData)
        assertArrayEquals(arrayOf("0000181D-0000-1000-8000-00805F9B34FB"), manager.deviceMap[OTHER_MAC]!!.advertisServiceUUIDs)
        idleUntil { batches.isNotEmpty() }
        // A further 200 ms of looper time adds no second batch, so both devices arrive in one
        // batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(setOf(SCALE_MAC, OTHER_MAC)), batches)
        manager.stopBluetoothDevicesDiscovery()
        // onScan reports true on start and false on stop.
        assertEquals(listOf("scan true", "scan false"), events)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        // Scan activity is also logged to a daily file under qnpBleSdk on external storage, named
        // by the date as yyyy-MM-dd, and the log must contain the expected scanner line.
        val log = File(Environment.getExternalStorageDirectory(), "qnpBleSdk/" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) + ".txt")
        assertTrue(log.readText().contains(":BleScanServiceManager 扫描到设备"))
    }

    @Test
    fun noDeviceBeforeTimeoutAndBluetoothOffFail() {
        val received = localBroadcasts(BleScanService.ACTION_SCAN_FAIL, CheckException.ACTION_CHECK_EXCEPTION)
        // With no results, 600 ms of looper time passes the 500 ms given here.
        manager.startBluetoothDevicesDiscovery(100, 500)
        scanAndRunJob()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Each code is read from EXTRA_CHECK_CODE, falling back to EXTRA_SCAN_FAIL_TYPE, so one
        // list covers both actions; the expected values are 1210 then 6.
        assertEquals(listOf(1210, 6), received.map { it.getIntExtra(CheckException.EXTRA_CHECK_CODE, it.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0)) })
        received.clear()
        // The service is stopped and the adapter turned off, so the next start fails at once with
        // the pair 1200 and 1.
        BleScanService.stop(app)
        shadowOf(adapter).setEnabled(false)
        scanAndRunJob()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1200, 1), received.map { it.getIntExtra(CheckException.EXTRA_CHECK_CODE, it.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0)) })
    }

    @Test
    fun withoutListenerResultsAreBroadcast() {
        val received = localBroadcasts(BleScanService.ACTION_DEVICE_APPEAR)
        // The result is queued in the shadow scanner before the job runs, and the service is
        // started directly with a scan id, without startScan giving a listener, so the device goes
        // out as ACTION_DEVICE_APPEAR.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(platformResult(SCALE_MAC, "QN-S3", qnS3Advert(false)))
        runJob(BleScanService::class.java, Intent(BleScanService.ACTION_START_SCAN).putExtra(BleScanService.EXTRA_SCAN_ID, "page"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SCALE_MAC, received.single().getParcelableExtra<ScanResult>(BleScanService.EXTRA_DEVICE_APPEAR)!!.mac)
    }

    @Test
    fun resultsQueuedForTheListenerStillArriveAfterAStop() {
        // Ten pool threads wait in the listener, so the eleventh result is still queued at the stop.
        val release = CountDownLatch(1)
        // Counts deliveries the listener finished; all eleven must arrive even though the stop
        // came first.
        val delivered = AtomicInteger()
        BleScanService.startScan(app, "page", object : BleScanServiceManager.OnDeviceScanListener {
            // Each delivery blocks on the latch, holding its pool thread until release.
            override fun onScan(scanResult: ScanResult) { release.await(); delivered.incrementAndGet() }
            override fun onScan(scanResultMap: HashMap<String, ScanResult>) {}
        })
        // The eleven addresses differ only in their last byte, 00 to 0A.
        scanAndRunJob(*Array(11) { platformResult("C8:B2:00:00:01:%02X".format(it), "QN-S3", qnS3Advert(false)) })
        shadowOf(Looper.getMainLooper()).idle()
        // Stopping before releasing the latch is the point: deliveries still queued must survive
        // the stop.
        BleScanService.stop(app)
        release.countDown()
        idleUntil { delivered.get() == 11 }
    }

    @Test
    fun scaleRecognition() {
        // Builds a ScanResult for the scale address at RSSI -60 with the given name and raw
        // record.
        fun result(name: String, record: ByteArray) = ScanResult(SCALE_MAC, -60, name, record)
        assertEquals(120, ScaleBleUtils.checkScaleType(result("QN-S3", qnS3Advert(false))))
        // The two QN-S3 records differ only in the flag passed to qnS3Advert, which moves the type
        // from 120 to 121; the flagged one also carries internal model 1234.
        assertEquals(121, ScaleBleUtils.checkScaleType(result("QN-S3", qnS3Advert(true))))
        assertEquals("1234", ScaleBleUtils.decodeInternalModel(result("QN-S3", qnS3Advert(true))))
        val okok = byteArrayOf(17, 0xFF.toByte(), 0xAA.toByte(), 0x75) + ByteArray(15)
        assertEquals(122, ScaleBleUtils.checkScaleType(result("OKOK", okok)))
        val wsp = result("WSP", wspAdvert())
        // The WSP record gives type 131, register number 2 and total number 8.
        assertEquals(131, ScaleBleUtils.checkScaleType(wsp))
        assertEquals(2, ScaleBleUtils.getWSPRegisterNumber(wsp))
        assertEquals(8, ScaleBleUtils.getWSPToTalNumber(wsp))
        val phone = result("Phone", advert(0x03 to bytes(0x0D, 0x18)))
        // A record that matches no scale type gives -1, and isQNScale agrees.
        assertEquals(-1, ScaleBleUtils.checkScaleType(phone))
        assertFalse(ScaleBleUtils.isQNScale(phone))
    }

    @Test
    fun adapterAndLocationChangesReachStatusListeners() {
        // A manager built after a disconnect takes over the receiver: each change is heard once.
        manager.disconnectBluetooth(SCALE_MAC)
        // Building the manager again after the disconnect registers the receiver that hears the
        // changes below.
        BluetoothManager.getInstance(app)
        // Each adapter state is broadcast, and the main looper is idled so the receiver runs
        // before the next one.
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Authority events pair Bluetooth on with location allowed: off gives false true, on gives
        // true true, and GPS off gives true false.
        assertEquals(listOf("authority false true", "authority true true", "authority true false"), events.filter { it.startsWith("authority") })
    }

    @Test
    fun parcelablesSurviveARoundTrip() {
        val bean = DeviceBean().apply { deviceId = "c8:b2"; name = "QN-S3"; rssi = -40; advertisData = "ab"; advertisServiceUUIDs = arrayOf("FFE0") }
        val result = ScanResult(SCALE_MAC, -60, "QN-S3", qnS3Advert(true))
        val parcel = Parcel.obtain()
        parcel.writeParcelable(bean, 0)
        parcel.writeParcelable(result, 0)
        // Both objects go into one parcel and are read back in the same order after rewinding to
        // position 0.
        parcel.setDataPosition(0)
        val beanCopy = parcel.readParcelable<DeviceBean>(DeviceBean::class.java.classLoader)!!
        val resultCopy = parcel.readParcelable<ScanResult>(ScanResult::class.java.classLoader)!!
        // The bean copy comes back with deviceId and advertisData upper-cased, c8:b2 as C8:B2 and
        // ab as AB, so the round trip changes the text.
        assertEquals(listOf("C8:B2", "QN-S3", -40, "AB", listOf("FFE0")),
            listOf(beanCopy.deviceId, beanCopy.name, beanCopy.rssi, beanCopy.advertisData, beanCopy.advertisServiceUUIDs.toList()))
        assertEquals(result.toString(), resultCopy.toString())
        // The copied ScanResult keeps enough of its record for checkScaleType to give the same
        // 121.
        assertEquals(121, ScaleBleUtils.checkScaleType(resultCopy))
    }
}
