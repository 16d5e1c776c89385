// Stand-in for the vendor's Bluetooth OTA library (it talks to a device, which is not here): it reads the
// firmware file and walks its bytes in blocks for each device, reporting through the OTACallback.
package com.phy.otalib.model

import android.bluetooth.BluetoothDevice

class PhyDevice(val device: BluetoothDevice, val isChecked: Boolean, val rssi: Int)
