/*
 * Tests the OTA plugin under Robolectric. A device is marked GATT-connected in the shadow
 * BluetoothManager, and startOTA is called through the method channel with a random firmware file.
 * The events on the plugin's event channel are then checked for order, for progress that never
 * falls and ends at 100, for the two device errors, and for a cancel that stops progress.
 */
package com.example.flutter_phyota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.EngineHarness

@RunWith(RobolectricTestRunner::class)
class FlutterPhyotaPluginTest : EngineHarness() {
    private lateinit var events: MutableList<Map<*, *>>
    private val address = "00:11:22:AA:BB:CC"

    @Before
    fun setUp() {
        attach(FlutterPhyotaPlugin())
        events = listen("flutter_phyota/event")
    }

    private fun connect(address: String) {
        // Builds a BluetoothDevice for the address. Listing it as connected on the GATT profile is
        // what lets startOTA find it.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
    }

    private fun startOTA(firmwareBytes: Int): Any? {
        // Seed 3 gives the same firmware on every run; the file is rewritten on each call.
        val firmware = File(app.filesDir, "fw.bin").apply { writeBytes(Random(3).nextBytes(firmwareBytes)) }
        // startOTA's immediate answer, 1 when the upgrade has started.
        return call("flutter_phyota", "startOTA", mapOf("deviceAddress" to address, "filePath" to firmware.path)).value
    }

    /**
     * The progress values of the onProgress events, in arrival order.
     */
    private fun progress() = events.filter { it["type"] == "onProgress" }.map { it["progress"] as Int }

    @Test
    fun startOTAUpgradesTheConnectedDevice() {
        connect(address)
        assertEquals(1, startOTA(8000))
        waitFor { events.any { it["type"] == "onComplete" } }
        assertEquals(mapOf("type" to "onDeviceStateChange", "index" to 0), events.first())
        assertEquals(mapOf("type" to "onComplete", "deviceId" to address), events.last())
        // Equal to its sorted copy means progress never goes down.
        assertEquals(progress().sorted(), progress())
        assertEquals(100, progress().last())
        assertTrue(events.filter { it["type"] == "onProgress" }.all { it["index"] == 0 })
    }

    @Test
    fun startOTAWithoutTheDeviceIsAnError() {
        startOTA(100)
        waitFor { events.isNotEmpty() }
        // Nothing connected at all.
        assertEquals(mapOf("type" to "onError", "message" to "No connected device"), events.single())

        events.clear()
        connect("00:11:22:33:44:55")
        startOTA(100)
        waitFor { events.isNotEmpty() }
        // A connected device with a different address gives Device not found.
        assertEquals(mapOf("type" to "onError", "message" to "Device not found"), events.single())
    }

    @Test
    fun cancelOTAStopsTheUpgrade() {
        connect(address)
        // 200000 bytes keeps the upgrade running long enough to be cancelled part way.
        startOTA(200_000)
        waitFor { progress().isNotEmpty() }
        assertEquals(1, call("flutter_phyota", "cancelOTA").value)
        // About 200 ms for the cancel to take hold before progress is sampled.
        repeat(10) { idle(20) }
        val stoppedAt = progress().last()
        repeat(20) { idle(20) }
        // No new progress over another 400 ms or so.
        assertEquals(stoppedAt, progress().last())
        assertTrue(stoppedAt < 100)
        assertTrue(events.none { it["type"] == "onComplete" })
    }
}
