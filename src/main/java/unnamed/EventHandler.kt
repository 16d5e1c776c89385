/*
 * Connects a Bluetooth firmware-upgrade engine to a Flutter event stream. Listening fetches the
 * OTACore instance and registers this object as its callback. startOTA and cancelOTA then drive
 * the core on background threads, and the core's callbacks become maps sent to the sink. onListen
 * must run before startOTA, since the core reference stays null until then.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.phy.otalib.ble.OTACallback
import com.phy.otalib.ble.OTACore
import com.phy.otalib.model.PhyDevice
import io.flutter.plugin.common.EventChannel

class EventHandler(private val context: Context) : EventChannel.StreamHandler, OTACallback {

    private var eventSink: EventChannel.EventSink? = null
    private var otaCore: OTACore? = null
    /**
     * Every event is posted through this main-looper handler, whatever thread the callback fired
     * on.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
        otaCore = OTACore.getInstance(context)
        otaCore!!.setOtaCallback(this)
        otaCore!!.setShouldDisconnected(true)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        otaCore?.setOtaCallback(null)
        // Discards events still queued by success, so none arrive after cancellation.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The sink is read when the post runs, so an event posted just before cancel is dropped.
     */
    private fun success(map: Map<String, Any?>) {
        handler.post { eventSink?.success(map) }
    }

    /**
     * Lists the devices the system reports as connected over GATT.
     */
    fun getConnectedBleDeviceList(): List<BluetoothDevice>? {
        val mBluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
    }

    fun startOTA(deviceAddress: String, filePath: String) {
        // The file is parsed before the device checks, even when the upgrade is then refused.
        otaCore?.parseFastSlbFile(filePath)

        val connectedBleDeviceList = getConnectedBleDeviceList()

        if (connectedBleDeviceList == null || connectedBleDeviceList.isEmpty()) {
            success(mapOf("type" to "onError", "message" to "No connected device"))
            return
        }

        // The address must match exactly; the first match is used.
        val device = connectedBleDeviceList.firstOrNull { it.address == deviceAddress }
        if (device == null) {
            success(mapOf("type" to "onError", "message" to "Device not found"))
            return
        }

        val phyDevice = PhyDevice(device, true, -60)

        otaCore?.setDevicesConnectFirst(mutableListOf(phyDevice))

        // Results come back through the callback methods below.
        Thread {
            otaCore?.startUpgrade()
        }.start()
    }

    fun cancelOTA() {
        Thread {
            otaCore?.cancelUpgrade()
        }.start()
    }

    override fun onDeviceStateChange(index: Int) {
        success(mapOf("type" to "onDeviceStateChange", "index" to index))
    }

    override fun onProgress(index: Int, progress: Int) {
        success(mapOf("type" to "onProgress", "index" to index, "progress" to progress))
    }

    override fun onComplete(index: Int, phyDevice: PhyDevice?) {
        // A missing device or address yields an empty deviceId, never null.
        val deviceId = phyDevice?.device?.address.orEmpty()
        success(
            mapOf(
                "type" to "onComplete",
                "deviceId" to deviceId
            )
        )
    }
}
