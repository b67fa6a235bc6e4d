/*
 * Robolectric tests of the recording list screen, plus helpers that other test files share. mp3
 * writes a real LAME-encoded sine tone into MediaStore under Podcasts/MicroPhone. record adds the
 * matching Realm row with the duration MediaHost measures. row forces the recycler to lay out so a
 * row's views exist. The tests check folder sync on main start and row display, one-at-a-time
 * playback with its icons and the stop on disconnect, and selecting and deleting files and rows.
 */
package com.solmeza.microphone

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmeza.microphone.controller.Mp3Encoder
import com.solmeza.microphone.database.RealmDataBase
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.main.extension.getFilesWithMediaStore
import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.util.ReflectionHelpers

import stubs.MediaHost

import java.io.File
import java.time.Duration

import kotlin.math.sin

/** Puts an MP3 tone [name].mp3 of [seconds] in Podcasts/MicroPhone as createFile does; returns its Files Uri. */
fun mp3(name: String, seconds: Int): String {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Podcasts/MicroPhone")
    }
    val resolver = Host.app.contentResolver
    val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
    // 44100 mono samples per second, so 1 s gives 44100 samples. The tone has amplitude 3000 and a
    // phase step of 0.06 rad per sample.
    val n = 44100 * seconds
    val pcm = ShortArray(n) { (3000 * sin(it * 0.06)).toInt().toShort() }
    // Room for the whole encode at once: 2 bytes per sample plus 7200, which is more than 1.25
    // bytes per sample plus 7200.
    val buf = ByteArray(n * 2 + 7200)
    val encoder = Mp3Encoder()
    // Input and output at 44100 Hz, one channel, 32 kbps.
    encoder.init(44100, 1, 44100, 32)
    resolver.openOutputStream(uri)!!.use {
        // The mono samples go in as both left and right. encode and flush return the byte count to
        // write, and flush's bytes finish the stream.
        it.write(buf, 0, encoder.encode(pcm, pcm, n, buf))
        it.write(buf, 0, encoder.flush(buf))
    }
    encoder.close()
    return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ContentUris.parseId(uri)).toString()
}

/** [mp3] and its database row, as stopping a recording saves it. */
fun record(name: String, seconds: Int): RecordFileModel {
    val uri = mp3(name, seconds)
    // The stored duration in milliseconds is measured from the written file itself.
    val millis = Host.app.contentResolver.openInputStream(android.net.Uri.parse(uri))!!.use { MediaHost.mp3DurationMillis(it) }
    return RecordFileModel(uri, "$name.mp3", "0MB", millis.toString()).also { RealmDataBase.instance.recordFileRealm.insertFile(it) }
}

/** Lays the list's recycler out and returns row [i]. */
fun row(list: Activity, i: Int): View {
    val r = list.findViewById<RecyclerView>(R.id.recycler_record)
    // Forces a measure and layout pass at the recycler's own size, so view holders for the visible
    // rows exist. Without them, findViewHolderForAdapterPosition can return null and the !!
    // throws.
    r.requestLayout()
    r.measure(MeasureSpec.makeMeasureSpec(r.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height, MeasureSpec.EXACTLY))
    r.layout(r.left, r.top, r.right, r.bottom)
    return r.findViewHolderForAdapterPosition(i)!!.itemView
}

fun launchList(): SoundRecordingListActivity = Robolectric.buildActivity(SoundRecordingListActivity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class RecordListTest {
    private val db get() = RealmDataBase.instance.recordFileRealm

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    // The resource id the play button's drawable was created from, which tells the play and pause
    // icons apart.
    private fun icon(list: Activity, i: Int) = shadowOf(row(list, i).findViewById<ImageButton>(R.id.btn_play).drawable).createdFromResId

    // Read by reflection. It is expected to be null when nothing is playing.
    private fun player(list: SoundRecordingListActivity) = ReflectionHelpers.getField<MediaPlayer?>(list.mediaRecordController, "player")

    /** Job 7: main start adds the folder's files and drops a row without file; rows newest first; "no record" only when empty. */
    @Test
    fun mainStartSyncsFolderAndListShowsRows() {
        MediaHost.install()
        Host.grantPermissions()
        assertEquals(View.VISIBLE, launchList().findViewById<View>(R.id.tv_no_record).visibility)
        // A database row whose file is absent must be dropped when main starts.
        db.insertFile(RecordFileModel("content://media/external/file/9", "gone.mp3", "0MB", "1000"))
        mp3("a", 1)
        mp3("b", 3)
        val main = Host.launchMain().get()
        assertEquals(listOf("b.mp3", "a.mp3"), db.getAllFileWithIdDes().map { it.file_name })
        // Counting this process's open file descriptors before and after a second sync checks that
        // getFilesWithMediaStore leaves none open.
        val open = File("/proc/self/fd").list()!!.size
        main.getFilesWithMediaStore()
        assertEquals(open, File("/proc/self/fd").list()!!.size)
        val list = launchList()
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_no_record).visibility)
        val shown = (0..1).map { i -> listOf(R.id.tv_file_name, R.id.tv_file_size, R.id.tv_duration).map { text(row(list, i), it) } }
        // At 32 kbps, 3 s is about 12 KB, shown as "0.01MB", while the 1 s file shows "0MB".
        // Durations show as hh:mm:ss.
        assertEquals(listOf(listOf("b.mp3", "0.01MB", "00:00:03"), listOf("a.mp3", "0MB", "00:00:01")), shown)
    }

    /** Job 8: one row plays at a time; completion resets the icon; a headset disconnect stops playback with a snackbar. */
    @Test
    fun oneRowPlaysAtATimeUntilCompletionOrDisconnect() {
        MediaHost.install()
        record("a", 1)
        record("b", 2)
        val list = launchList()
        row(list, 0).findViewById<View>(R.id.btn_play).performClick()
        val first = player(list)!!
        assertEquals(State.STARTED, shadowOf(first).state)
        assertEquals(R.drawable.ic_pause, icon(list, 0))
        // Starting another row must end the first player and reset its icon.
        row(list, 1).findViewById<View>(R.id.btn_play).performClick()
        assertEquals(State.END, shadowOf(first).state)
        val second = player(list)!!
        assertEquals(State.STARTED, shadowOf(second).state)
        assertEquals(listOf(R.drawable.ic_play_arrow, R.drawable.ic_pause), listOf(icon(list, 0), icon(list, 1)))
        // Two seconds of looper time covers the 2 s tone, so completion ends the player and resets
        // the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(State.END, shadowOf(second).state)
        assertEquals(R.drawable.ic_play_arrow, icon(list, 1))

        row(list, 0).findViewById<View>(R.id.btn_play).performClick()
        val third = player(list)!!
        // The same address as Host.headset's device. getRemoteDevice only builds a device object
        // for the broadcast.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        Host.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        Host.idle()
        assertEquals(State.END, shadowOf(third).state)
        assertNull(player(list))
        assertEquals(R.drawable.ic_play_arrow, icon(list, 0))
        assertEquals(list.getString(R.string.device_lost_connect), Host.snackbar(list))
    }

    /** Job 9: checkboxes and select-all set delete; delete removes files and rows; an emptied list shows the text. */
    @Test
    fun selectAndDeleteRemovesFilesAndRows() {
        MediaHost.install()
        record("a", 1)
        record("b", 1)
        val list = launchList()
        val delete = list.findViewById<Button>(R.id.btn_delete)
        val all = list.findViewById<CheckBox>(R.id.chk_delete_All)
        // Each click toggles the row's checkbox. Delete is enabled while any row is checked, and
        // select-all is checked only while every row is.
        fun check(i: Int) = row(list, i).findViewById<CheckBox>(R.id.chk_file).performClick()
        check(0)
        assertTrue(delete.isEnabled)
        assertFalse(all.isChecked)
        check(1)
        assertTrue(all.isChecked)
        check(1)
        check(0)
        assertFalse(delete.isEnabled)
        assertFalse(all.isChecked)
        // Row 0 is b, the newest, so deleting it leaves a.mp3 in the folder, the database and the
        // list.
        check(0)
        delete.performClick()
        val folder = File(Environment.getExternalStorageDirectory(), "Podcasts/MicroPhone")
        assertEquals(listOf("a.mp3"), folder.list()!!.toList())
        assertEquals(listOf("a.mp3"), db.getAllFileWithIdDes().map { it.file_name })
        assertEquals("a.mp3", text(row(list, 0), R.id.tv_file_name))
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recycler_record).adapter!!.itemCount)
        assertFalse(delete.isEnabled)

        // Select-all must check every row and enable delete. Deleting then empties the folder,
        // MediaStore, Realm and the adapter, shows tv_no_record and resets both controls.
        all.performClick()
        assertTrue(delete.isEnabled)
        assertTrue(row(list, 0).findViewById<CheckBox>(R.id.chk_file).isChecked)
        delete.performClick()
        assertEquals(0, folder.list()!!.size)
        Host.app.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        assertTrue(db.getAllFileWithIdDes().isEmpty())
        assertEquals(0, list.findViewById<RecyclerView>(R.id.recycler_record).adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_no_record).visibility)
        assertFalse(delete.isEnabled)
        assertFalse(all.isChecked)
    }
}
