/*
 * Callback contract through which Broadcast reports Bluetooth and volume events.
 */
package com.solmeza.microphone.common

interface IBroadcast {
    fun isBluetoothConnected(isConnected : Boolean)

    fun isBluetoothDeviceConnected(isConnect: Boolean)

    fun isVolumeChange()
}
