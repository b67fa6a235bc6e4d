/*
 * Stands in for Android's Bluetooth service binding, for the tests and the start example only: as on a
 * device, a profile proxy reaches its listener later, as a message on the main looper, not inside
 * getProfileProxy as Robolectric's shadow hands it.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

@Implements(BluetoothAdapter::class)
class ShadowPostingBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun getProfileProxy(context: Context?, listener: BluetoothProfile.ServiceListener?, profile: Int): Boolean {
        val main = Handler(Looper.getMainLooper())
        return super.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                main.post { listener?.onServiceConnected(profile, proxy) }
            }

            override fun onServiceDisconnected(profile: Int) {
                main.post { listener?.onServiceDisconnected(profile) }
            }
        }, profile)
    }
}
