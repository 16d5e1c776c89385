// Stand-in for the vendor's Bluetooth OTA library (it talks to a device, which is not here): it reads the
// firmware file and walks its bytes in blocks for each device, reporting through the OTACallback.
package com.phy.otalib.ble

import android.content.Context
import com.phy.otalib.model.PhyDevice
import java.io.File

class OTACore private constructor(val context: Context) {
    private var callback: OTACallback? = null
    private var shouldDisconnect = false
    private var firmware = ByteArray(0)
    private var devices = listOf<PhyDevice>()
    @Volatile private var cancelled = false

    fun setOtaCallback(callback: OTACallback?) {
        this.callback = callback
    }

    fun setShouldDisconnected(shouldDisconnect: Boolean) {
        this.shouldDisconnect = shouldDisconnect
    }

    /** Loads the firmware image; an unreadable file leaves nothing to send. */
    fun parseFastSlbFile(path: String) {
        firmware = runCatching { File(path).readBytes() }.getOrDefault(ByteArray(0))
    }

    fun setDevicesConnectFirst(devices: MutableList<PhyDevice>) {
        this.devices = devices.toList()
    }

    /** Sends the image to each device in blocks, one write interval a block; blocks the caller. */
    fun startUpgrade() {
        cancelled = false
        if (firmware.isEmpty()) return
        devices.forEachIndexed { index, device ->
            callback?.onDeviceStateChange(index)
            var sent = 0
            while (sent < firmware.size) {
                if (cancelled) return
                Thread.sleep(WRITE_INTERVAL_MS)
                sent = minOf(firmware.size, sent + BLOCK_SIZE)
                callback?.onProgress(index, (sent * 100L / firmware.size).toInt())
            }
            callback?.onComplete(index, device)
        }
    }

    fun cancelUpgrade() {
        cancelled = true
    }

    companion object {
        private const val BLOCK_SIZE = 512
        private const val WRITE_INTERVAL_MS = 5L
        private var instance: OTACore? = null

        @Synchronized
        fun getInstance(context: Context): OTACore =
            instance ?: OTACore(context.applicationContext).also { instance = it }
    }
}
