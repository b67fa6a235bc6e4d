/*
 * Checks Bluetooth state and turns the activity's controls on or off depending on whether an A2DP
 * audio device is connected. findPairedDeviceAndFilter fills pairedList with bonded devices, first
 * asking the user to switch the adapter on if it is off. getA2DPProfileProxy then uses that list.
 * If no A2DP device is connected or pairedList is empty, it shows a dialog with a shortcut to
 * Bluetooth settings. Otherwise it enables the views once, sets the volume to 50 and adds the
 * connected devices to audioDeviceList. The activity flags isRequestBluetooth, isDialogShowing and
 * isViewEnable stop the prompt, the dialog and the view enabling from repeating.
 */
package com.solmeza.microphone.screens.main.extension

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothProfile
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.solmeza.facedetection.controller.DialogController
import com.solmeza.microphone.R
import com.solmeza.microphone.common.REQUEST_BLUETOOTH
import com.solmeza.microphone.screens.main.activity.MainActivity

@SuppressLint("MissingPermission")
fun MainActivity.requestBluetoothEnable() {
    // Nothing in this file clears isRequestBluetooth, so the enable prompt launches at most once
    // unless other code resets the flag; its result returns under the REQUEST_BLUETOOTH request
    // code.
    if (!isRequestBluetooth) {
        isRequestBluetooth = true
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH)
    }
}

@SuppressLint("MissingPermission")
fun MainActivity.findPairedDeviceAndFilter() {
    // When the adapter is off, pairedList is left as it was and the function returns, so it has to
    // be called again after Bluetooth is enabled to fill the list.
    if (!bluetoothAdapter.isEnabled) {
        requestBluetoothEnable()
        return
    }
    pairedList = bluetoothAdapter.bondedDevices

    pairedList.forEach {
        Log.d(
            "Devices",
            "${it.address}, ${it.name}, ${it.type}, ${it.bondState}, ${it.uuids}, ${it.bluetoothClass.deviceClass},   ${it.bluetoothClass.majorDeviceClass}"
        )
        // Filter audio hands-free devices
        if (it.bluetoothClass.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
            // The hands-free match is only logged; pairedList itself keeps every bonded device.
            Log.d(
                "ADevices",
                "${it.address}, ${it.name}, ${it.type}, ${it.bondState}, ${it.uuids}, ${it.bluetoothClass.deviceClass},   ${it.bluetoothClass.majorDeviceClass}"
            )
        }
    }
}

@SuppressLint("MissingPermission")
fun MainActivity.getA2DPProfileProxy() {

    // The listener runs later and asynchronously, once the profile service binds; A2DP is the only
    // profile requested here.
    bluetoothAdapter.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
        override fun onServiceDisconnected(profile: Int) {
            // Clearing isViewEnable lets the next connection that has devices enable the views and
            // reset the volume again.
            isViewEnable = false
            setViewsEnable(false)
        }

        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (profile == BluetoothProfile.A2DP) {
                val a2dp = proxy as BluetoothA2dp
                val devices = a2dp.connectedDevices
                // An empty bonded list counts as "no device" even if A2DP reports connected
                // devices.
                if (devices.isEmpty() || pairedList.isEmpty()) {
                    // Skipping the dialog while one is up stops dialogs from stacking on repeated
                    // service connections; both buttons clear the flag when pressed.
                    if (!isDialogShowing) {
                        val listenerSettingButton = object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, index: Int
                            ) {
                                isDialogShowing = false
                                di.dismiss()
                                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }
                        val listenerOkButton = object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, index: Int
                            ) {
                                isDialogShowing = false
                                di.dismiss()
                            }
                        }

                        val message = getString(R.string.no_device)
                        val okButton = getString(R.string.ok)
                        val settingButton = getString(R.string.go_to_setting)

                        DialogController.showTwoButtonDialog(
                            this@getA2DPProfileProxy,
                            "",
                            message,
                            okButton,
                            settingButton,
                            listenerOkButton,
                            listenerSettingButton
                        )
                        isDialogShowing = true
                    }
                    return
                }
                // Enabling and setting the volume to 50 happen only on the first good connection
                // after a disconnect; a later onServiceConnected with devices present leaves the
                // user's volume alone.
                if (!isViewEnable) {
                    setViewsEnable(true)
                    setPercentVolume(50)
                    isViewEnable = true
                }
                isDialogShowing = false
                // audioDeviceList is appended to and never cleared here, so each reconnection can
                // add the same device again.
                devices.forEach {
                    audioDeviceList.add(it)
                    Log.d("A2DP",
                        "${a2dp.getConnectionState(it)}, ${it.name}, ${it.address}${a2dp.isA2dpPlaying(it)}"
                    )
                }
            }
        }
    }, BluetoothProfile.A2DP
    )
}
