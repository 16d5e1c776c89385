// Stand-in for the vendor's Bluetooth OTA library (it talks to a device, which is not here): it reads the
// firmware file and walks its bytes in blocks for each device, reporting through the OTACallback.
package com.phy.otalib.ble

import com.phy.otalib.model.PhyDevice

interface OTACallback {
    fun onDeviceStateChange(index: Int)
    fun onProgress(index: Int, progress: Int)
    fun onComplete(index: Int, phyDevice: PhyDevice?)
}
