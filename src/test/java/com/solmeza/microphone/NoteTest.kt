/*
 * Robolectric test of the note screen and of the record list's note button. It stores two records
 * and opens NoteActivity with a record id and optional text. It checks that passed or stored text
 * is shown, that back and save write it to the Realm record, and that share sends it through a
 * chooser. It also checks that delete clears it, and that leaving restarts the record list and
 * finishes the note screen.
 */
package com.solmeza.microphone

import android.content.Intent
import android.view.View
import android.widget.EditText

import com.solmeza.microphone.database.RealmDataBase
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.note.NoteActivity
import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoteTest {
    /**
     * The text extra is put even when null. With null text, the screen is expected to show the
     * note stored for id.
     */
    private fun open(id: Int, text: String? = null): NoteActivity {
        val intent = Intent(Host.app, NoteActivity::class.java).putExtra("recordId", id).putExtra("noteContent", text)
        return Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get()
    }

    private fun assertReturnedToList(from: NoteActivity) {
        assertEquals(SoundRecordingListActivity::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)
        assertTrue(from.isFinishing)
    }

    /** Job 11: passed or stored text; save, back, share, delete note; the list's note button only for a record with text. */
    @Test
    fun noteShowsSavesSharesAndClearsText() {
        val db = RealmDataBase.instance.recordFileRealm
        db.insertFile(RecordFileModel("p1", "a.mp3", "0MB", "1000"))
        val rec = RecordFileModel("p2", "b.mp3", "0MB", "1000").also { db.insertFile(it) }
        var note = open(rec.id, "heard")
        val edit = { note.findViewById<EditText>(R.id.edt_note_content) }
        assertEquals("heard", edit().text.toString())
        // Back with passed text must save that text to the record before returning to the list.
        note.onBackPressed()
        assertEquals("heard", db.getFileById(rec.id)!!.text)
        assertReturnedToList(note)

        note = open(rec.id)
        assertEquals("heard", edit().text.toString())
        edit().setText("edited")
        note.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("edited", db.getFileById(rec.id)!!.text)
        note.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(note).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real ACTION_SEND intent as EXTRA_INTENT, holding the saved text.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("edited", send.getStringExtra(Intent.EXTRA_TEXT))

        val list = launchList()
        // Rows run newest first. Row 0 is rec, which has a note, and row 1 is the earlier record
        // without one, whose note button must be disabled.
        assertFalse(row(list, 1).findViewById<View>(R.id.btn_note).isEnabled)
        row(list, 0).findViewById<View>(R.id.btn_note).performClick()
        assertTrue(row(list, 0).findViewById<View>(R.id.btn_note).isEnabled)
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, opened.component!!.className)
        assertEquals(rec.id, opened.getIntExtra("recordId", -1))
        assertTrue(list.isFinishing)

        note = open(rec.id)
        note.findViewById<View>(R.id.btn_note_delete).performClick()
        // Deleting the note leaves an empty string, not null, and the reopened list then disables
        // the button.
        assertEquals("", db.getFileById(rec.id)!!.text)
        assertReturnedToList(note)
        assertFalse(row(launchList(), 0).findViewById<View>(R.id.btn_note).isEnabled)
    }
}
