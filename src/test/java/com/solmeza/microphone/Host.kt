package com.solmeza.microphone

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView

import com.solmeza.microphone.screens.main.activity.MainActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The Android host's part, for the tests and the start example: the user's yes to the manifest's
 * permissions, a paired Bluetooth headset on A2DP, and networks coming and going.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }

    /** Pairs a headset with the enabled adapter; A2DP reports it connected when [connected]. */
    fun headset(connected: Boolean = true): BluetoothDevice {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setBluetoothClass(
            ReflectionHelpers.callConstructor(
                BluetoothClass::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
            )
        )
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        if (connected) shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(device))
        adapter.setProfileProxy(BluetoothProfile.A2DP, a2dp)
        return device
    }

    /** Tells every registered network callback that a network came up or was lost. */
    fun network(available: Boolean) {
        val network = ShadowNetwork.newInstance(1)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens MainActivity as Android starts it and lets its posted callbacks (A2DP, network) run. */
    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /** A user who has granted the permissions opens MainActivity with a connected headset. */
    fun launchReady(): ActivityController<MainActivity> {
        grantPermissions()
        headset()
        return launchMain()
    }

    fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    fun snackbar(activity: Activity) = activity.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
