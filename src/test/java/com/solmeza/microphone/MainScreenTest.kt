/*
 * Robolectric tests of MainActivity's main screen, with the host faked by Host. They cover the
 * permission request and its grant and denial paths, Bluetooth headset and adapter events, the
 * volume and gain bars, and the ad banner's response to network changes. Each test launches the
 * activity and drives it through broadcasts, clicks or callbacks. It then idles the main looper so
 * posted work runs, and checks views, dialogs, started activities or the music stream's state.
 */
package com.solmeza.microphone

import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.ads.AdView
import com.solmeza.microphone.screens.main.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Read from the application on each use, so values reflect changes the activity made to the
     * music stream.
     */
    private val audioManager get() = Host.app.getSystemService(AudioManager::class.java)
    private val volume get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun launch(): MainActivity = Host.launchMain().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The latest dialog shown by any code. Tests read it right after the action that should have
     * opened it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage() = Host.message(dialog())

    /**
     * Receivers run through the main looper, so idling after sending lets them finish before the
     * checks.
     */
    private fun send(intent: Intent) {
        Host.app.sendBroadcast(intent)
        Host.idle()
    }

    /** Job 1, granted: the six permissions are asked; the user's yes sets up the controls for the headset. */
    @Test
    fun grantingPermissionsSetsUpControls() {
        Host.headset()
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        val asked = listOf(
            RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, BLUETOOTH, BLUETOOTH_ADMIN, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE
        )
        // On launch the activity must ask with request code 1 for these six permissions, in this
        // order.
        assertEquals(1, request.requestCode)
        assertEquals(asked, request.requestedPermissions.toList())
        Host.grantPermissions()
        // The shadow grants come first, so any permission check the activity makes while handling
        // the result sees them as granted.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, IntArray(6) { PackageManager.PERMISSION_GRANTED })
        Host.idle()
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val seekVolume = activity.findViewById<SeekBar>(R.id.seek_volume)
        assertEquals(3000, activity.findViewById<SeekBar>(R.id.seek_gain).max)
        // After the grant, the volume bar spans the stream's max and both bar and stream sit at
        // half by integer division. For example, max 15 gives progress 7 and volume 7.
        assertEquals(listOf(max, max / 2, max / 2), listOf(seekVolume.max, seekVolume.progress, volume))
        // Integer math: with max 15, the text is 7 * 100 / 15 = 46, so "46%".
        assertEquals("${max / 2 * 100 / max}%", activity.text(R.id.tv_volume_percent))
        assertTrue(seekVolume.isEnabled && activity.findViewById<RadioButton>(R.id.rdo_on).isEnabled)
    }

    /** Job 1, denied: the rationale dialog asks again; after "never ask again" yes opens the app's settings. */
    @Test
    fun deniedPermissionsAskAgainThenOpenSettings() {
        val activity = launch()
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        val perms = request.requestedPermissions
        val denied = IntArray(perms.size) { PackageManager.PERMISSION_DENIED }
        val pm = shadowOf(Host.app.packageManager)
        // With a rationale allowed, a denial must show msg_permission_denied, and its yes button
        // must issue a fresh request for the same permissions.
        perms.forEach { pm.setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(request.requestCode, perms, denied)
        Host.idle()
        assertEquals(activity.getString(R.string.msg_permission_denied), dialogMessage())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // Identity check: a new request object must be recorded, not the one from launch.
        assertTrue(shadow.lastRequestedPermission !== request)
        assertEquals(perms.toList(), shadow.lastRequestedPermission.requestedPermissions.toList())

        // Without a rationale, the denial counts as "never ask again". The dialog message changes,
        // and its yes opens this package's app details settings and finishes the activity.
        perms.forEach { pm.setShouldShowRequestPermissionRationale(it, false) }
        // Clears the queue, so nextStartedActivity returns the settings intent and not something
        // started earlier.
        shadow.clearNextStartedActivities()
        activity.onRequestPermissionsResult(request.requestCode, perms, denied)
        Host.idle()
        assertEquals(activity.getString(R.string.msg_permission_never_show_again), dialogMessage())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        val settings = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${Host.app.packageName}", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    /** Job 2: no connected headset, then one connects, disconnects, and the adapter goes off. */
    @Test
    fun bluetoothHeadsetAndAdapterEvents() {
        Host.grantPermissions()
        // The headset is bonded but not connected on A2DP. Launch must therefore show the
        // no_device dialog with the controls disabled.
        val device = Host.headset(connected = false)
        val activity = launch()
        assertEquals(activity.getString(R.string.no_device), dialogMessage())
        val seekVolume = activity.findViewById<SeekBar>(R.id.seek_volume)
        assertFalse(seekVolume.isEnabled)

        // Zeroing the volume first lets the later half-max value prove that the connect handler
        // set it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertTrue(seekVolume.isEnabled && activity.findViewById<RadioButton>(R.id.rdo_on).isEnabled)
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, volume)

        val mic = AtomicReference<Thread>()
        // The fake read records its thread, so the test can join it after the disconnect.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                mic.set(Thread.currentThread())
                return size
            }
        })
        activity.findViewById<RadioButton>(R.id.rdo_on).performClick()
        while (mic.get() == null) Thread.sleep(10)
        // A disconnect must end the reader thread within 5 s, disable the controls, switch to Off
        // and show device_lost_connect in a snackbar.
        send(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        mic.get().join(5000)
        assertFalse(mic.get().isAlive)
        assertFalse(seekVolume.isEnabled || activity.findViewById<RadioButton>(R.id.rdo_on).isEnabled)
        assertTrue(activity.findViewById<RadioButton>(R.id.rdo_off).isChecked)
        assertEquals(activity.getString(R.string.device_lost_connect), Host.snackbar(activity))

        // The adapter turning off must launch the enable-Bluetooth request with request code 1.
        send(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        assertEquals(1, prompt.requestCode)
    }

    /** Job 4: the bar sets the music volume; a change made elsewhere (broadcast, settings observer) moves the bar. */
    @Test
    fun volumeBarFollowsStreamVolume() {
        val activity = Host.launchReady().get()
        val seekVolume = activity.findViewById<SeekBar>(R.id.seek_volume)
        val max = seekVolume.max
        // Setting progress writes it to the music stream. The percent is progress * 100 / max, so
        // 3 shows 20% when max is 15.
        seekVolume.progress = 3
        assertEquals(3, volume)
        assertEquals("${300 / max}%", activity.text(R.id.tv_volume_percent))

        // A change made outside the bar must reach it through the VOLUME_CHANGED_ACTION broadcast.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        send(Intent("android.media.VOLUME_CHANGED_ACTION"))
        assertEquals(max, seekVolume.progress)
        assertEquals("100%", activity.text(R.id.tv_volume_percent))

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        // Here the change is announced on a settings URI instead of by broadcast, so it must reach
        // the bar through a content observer.
        activity.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        Host.idle()
        assertEquals(1, seekVolume.progress)
        assertEquals("${100 / max}%", activity.text(R.id.tv_volume_percent))
    }

    /** Job 5: the gain bar sets the loudness enhancer's target gain and shows its percent. */
    @Test
    fun gainBarSetsLoudnessGain() {
        val activity = Host.launchReady().get()
        // 1500 on a bar with max 3000 shows "50", while the enhancer's target gain takes the raw
        // 1500.
        activity.findViewById<SeekBar>(R.id.seek_gain).progress = 1500
        val enhancer = ReflectionHelpers.getField<LoudnessEnhancer>(activity.audio, "loudnessEnhancer")
        assertEquals(1500f, enhancer.targetGain, 0f)
        assertEquals("50", activity.text(R.id.tv_gain_percent))
    }

    /** Job 12: the banner hides when the network is lost and shows again when it returns. */
    @Test
    fun bannerFollowsNetwork() {
        val activity = Host.launchReady().get()
        val adView = activity.findViewById<AdView>(R.id.adView)
        // Host.network calls every registered network callback and idles, so the banner's
        // visibility is settled when asserted.
        Host.network(false)
        assertEquals(View.GONE, adView.visibility)
        Host.network(true)
        assertEquals(View.VISIBLE, adView.visibility)
    }
}
