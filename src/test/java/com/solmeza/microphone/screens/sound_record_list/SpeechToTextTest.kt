/*
 * Tests the convert-to-text path of SoundRecordingListActivity against a local speech-to-text
 * server on port 8089, which is started before and stopped after each test. Each test seeds one
 * recording row, backed by a file of a chosen byte size and a duration string in milliseconds, and
 * then clicks that row's convert button. A duration over 60 s gets a dialog; otherwise a language
 * list follows. Online, the chosen language uploads the file while music is muted; offline, an
 * overlay appears instead. Replies come on Volley threads, so results are polled while the main
 * looper idles.
 */
package com.solmeza.microphone.screens.sound_record_list

import android.app.Activity
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.solmeza.microphone.Host
import com.solmeza.microphone.R
import com.solmeza.microphone.database.RealmDataBase
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.note.NoteActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubs.SpeechToTextServer

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeechToTextTest {
    /**
     * A fresh server per test keeps lastLanguage and lastBodySize to that test's upload.
     */
    private lateinit var server: SpeechToTextServer

    @Before
    fun startServer() {
        server = SpeechToTextServer.start(8089)
    }

    @After
    fun stopServer() = server.stop()

    /** Job 10: online, English -> muted, interstitial closes, volume back, upload, NoteActivity with the text. */
    @Test
    fun convertsToNote() {
        // 4096 bytes lets the upload's body size be checked exactly, and 30000 ms is under the 60
        // s limit.
        val activity = launch("30000", 4096)
        Host.network(true)
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // Item 1 is English (en-US); item 0 gives vi-VN in failureShowsServerMessage.
        choose(activity, 1)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Volume is checked only after the started activity appears, since the upload answers on
        // Volley's thread.
        val intent = poll { shadowOf(activity).nextStartedActivity }
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("en-US", server.lastLanguage)
        assertEquals(4096, server.lastBodySize)
        assertEquals(NoteActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("recordId", -1))
        // The server's reply carries the language and the byte count it received.
        val text = "Transcript (en-US): 4096 bytes of audio received"
        assertEquals(text, intent.getStringExtra("noteContent"))
        // Building NoteActivity from the same intent checks that the text reaches the edit field.
        val note = Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get()
        assertEquals(text, note.findViewById<EditText>(R.id.edt_note_content).text.toString())
    }

    /** Online, the interstitial fails to load: the upload still runs and the volume comes back. */
    @Test
    fun adLoadFailureStillConverts() {
        // The cast reaches adMobController, which plain Activity lacks.
        val activity = launch("30000", 16) as SoundRecordingListActivity
        Host.network(true)
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        choose(activity, 1)
        val ad = activity.adMobController.interstitialAd
        // The listener is detached first, so any onAdLoaded still posted by the ad finds no
        // listener and the failure is the only result delivered.
        val listener = ad.adListener!!
        ad.adListener = null
        listener.onAdFailedToLoad(3)
        assertEquals(NoteActivity::class.java.name, poll { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /** Over 60 s: the duration dialog, no language list. */
    @Test
    fun tooLongGetsDialog() {
        // 61000 ms is just over the 60 s limit.
        val activity = launch("61000", 16)
        convertButton(activity).performClick()
        Host.idle()
        // Exactly one dialog, the duration message, so no language list opened.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(activity.getString(R.string.msg_file_duration_too_long), Host.message(ShadowDialog.getLatestDialog()))
    }

    /** Server answers success false: progress hidden, dialog with its message. */
    @Test
    fun failureShowsServerMessage() {
        // An empty file makes the server answer success false with "No audio received".
        val activity = launch("30000", 0)
        Host.network(true)
        choose(activity, 0)
        // Waits for a dialog that is actually showing, since the reply comes from Volley.
        val dialog = poll { ShadowDialog.getLatestDialog().takeIf { it.isShowing } }
        assertEquals("No audio received", Host.message(dialog))
        assertEquals("vi-VN", server.lastLanguage)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frame_progress).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** Offline: the "no internet" overlay, closed by back and by its X, each with a snackbar. */
    @Test
    fun offlineOverlay() {
        // The network is never brought up, so choosing a language shows the overlay instead of
        // uploading.
        val activity = launch("30000", 16)
        val overlay = activity.findViewById<View>(R.id.frame_interstitial_ads)
        val noInternet = activity.getString(R.string.msg_no_internet)
        choose(activity, 1)
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.onBackPressed()
        Host.idle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(noInternet, Host.snackbar(activity))
        assertFalse(activity.isFinishing)
        // After five seconds the snackbar is gone, so the second close shows a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(Host.snackbar(activity))
        choose(activity, 1)
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.findViewById<View>(R.id.img_ads_clear).performClick()
        Host.idle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(noInternet, Host.snackbar(activity))
        // With no overlay up, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun launch(duration: String, size: Int): Activity {
        // Bytes count 0, 1, 2 and wrap past 127; only the size matters to the server.
        val file = File(Host.app.filesDir, "rec.mp3").apply { writeBytes(ByteArray(size) { it.toByte() }) }
        RealmDataBase.instance.recordFileRealm.insertFile(
            RecordFileModel(Uri.fromFile(file).toString(), file.name, "$size", duration)
        )
        // Idling lets posted work run so the recycler has its row before clicks.
        val activity = Robolectric.buildActivity(SoundRecordingListActivity::class.java).setup().get()
        Host.idle()
        return activity
    }

    /**
     * Child 0 is the only seeded row.
     */
    private fun convertButton(activity: Activity): View =
        activity.findViewById<RecyclerView>(R.id.recycler_record).getChildAt(0).findViewById(R.id.btn_convert)

    /** Clicks the row's convert button and the language list's [item]. */
    private fun choose(activity: Activity, item: Int) {
        convertButton(activity).performClick()
        Host.idle()
        // The language list is the AlertDialog's list view; position and id are both the item
        // index.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView!!
        list.performItemClick(list.getChildAt(item), item, item.toLong())
    }

    /** Idles the main looper until [find] gives a value (Volley answers on its own threads). */
    private fun <T> poll(find: () -> T?): T {
        // A 10 s deadline, after which check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            Host.idle()
            find()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 50 ms pause gives Volley's threads time between idles.
            Thread.sleep(50)
        }
    }
}
