/*
 * Runs MainActivity through one whole recording under Robolectric. A sine-wave source feeds the
 * shadowed AudioRecord. The record icon arms recording, the On radio button starts it and the Off
 * button ends it. The test then reads the saved file through the media provider and compares its
 * name, folder, size and frame-counted duration with the single database row. MediaHost.install is
 * called before launch, so the provider and the duration reader are registered by the time the app
 * saves.
 */
package com.solmeza.microphone

import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RadioButton

import com.solmeza.microphone.database.RealmDataBase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import stubs.MediaHost

import java.io.File
import java.text.DecimalFormat

import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /** Job 6: the icon toggles only while the mic is off; armed, On, then Off saves an MP3 and its row. */
    @Test
    fun armedOnThenOffSavesMp3AndRow() {
        MediaHost.install()
        var t = 0
        // Each read sleeps 2 ms and fills the buffer with a sine of amplitude 3000. Because t
        // keeps counting across reads, the wave runs on without a break; for example, t = 26 gives
        // sin(1.56) ≈ 1, so the sample is 3000.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(2)
                for (i in offset until offset + size) buffer[i] = (3000 * sin(t++ * 0.06)).toInt().toShort()
                return size
            }
        })
        val activity = Host.launchReady().get()
        val record = activity.findViewById<ImageView>(R.id.imv_record)
        record.performClick()
        assertEquals(R.mipmap.record_on, shadowOf(record.drawable).createdFromResId)

        // A second click on On must not start a new file, so the media Uri stays the same.
        activity.findViewById<RadioButton>(R.id.rdo_on).performClick()
        val uri = activity.mediaFileUri
        activity.findViewById<RadioButton>(R.id.rdo_on).performClick()
        assertEquals(uri, activity.mediaFileUri)
        // While the mic is on, the icon click leaves the drawable at record_on and shows the
        // stop-first snackbar.
        record.performClick()
        Host.idle()
        assertEquals(R.mipmap.record_on, shadowOf(record.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.msg_stop_record), Host.snackbar(activity))

        // One second of capture gives enough MP3 frames for the check that the duration is over
        // 500 ms.
        Thread.sleep(1000)
        activity.findViewById<RadioButton>(R.id.rdo_off).performClick()
        // single() fails if Off saved no row or more than one.
        val row = RealmDataBase.instance.recordFileRealm.getAllFileWithIdDes().single()
        val file = activity.contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.MediaColumns.DATA), null, null, null
        )!!.use { it.moveToFirst(); File(it.getString(0)) }
        assertEquals(file.name, row.file_name)
        assertTrue(file.path.endsWith("Podcasts/MicroPhone/" + row.file_name))
        // Size is in MiB to at most two decimals, for example 1572864 / 1048576 = 1.5 gives
        // "1.5MB".
        assertEquals(DecimalFormat("#.##").format(file.length() / 1048576.0) + "MB", row.capacity)
        // The !! fails when no MP3 frame decodes.
        val millis = file.inputStream().use { MediaHost.mp3DurationMillis(it) }!!
        assertTrue(millis > 500)
        assertEquals(millis.toString(), row.duration)
    }
}
