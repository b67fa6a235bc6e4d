/*
 * Receives volume, Bluetooth link and Bluetooth adapter broadcasts and forwards each one to the
 * IBroadcast callback given at construction. Link events call isBluetoothDeviceConnected with true
 * or false, and volume changes call isVolumeChange. An adapter switching off calls
 * isBluetoothConnected(false).
 */
package com.solmeza.microphone.common

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class Broadcast(private val callback: IBroadcast) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        // Read before the switch. It is null for the volume and adapter-state actions, which is
        // why the link branches guard it with let.
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            ACTION_MEDIA_VOLUME_CHANGE -> {
                callback.isVolumeChange()
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                device?.let {
                    Log.d("BT_Device_connect", (it.name ?: "null") + ", " + it.address)
                    callback.isBluetoothDeviceConnected(true)
                }
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                device?.let {
                    Log.d("BT_Device_disconnect", (it.name ?: "null") + ", " + it.address)
                    callback.isBluetoothDeviceConnected(false)
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // Only STATE_OFF is reported. Turning on, intermediate states and a missing extra
                // (-1) are ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                if (state == BluetoothAdapter.STATE_OFF) {
                    callback.isBluetoothConnected(false)
                }
            }
        }
    }
}
