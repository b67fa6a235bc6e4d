/*
 * Shows and edits the text note attached to one stored recording, beside a banner ad that hides
 * and reloads as connectivity changes. On creation it looks up the record by the id in the
 * launching intent and fills the editor, preferring text passed in the intent. System back, the
 * back button and save write the editor text into the record inside a database transaction, and
 * delete blanks it. Back and delete then return to the recording list and finish this screen. The
 * network listener registered during setup is released in onDestroy.
 */
package com.solmeza.microphone.screens.note

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.solmeza.microphone.R
import com.solmeza.microphone.base.BaseActivity
import com.solmeza.microphone.common.MIME_TYPE
import com.solmeza.microphone.common.RECORD_CONTENT
import com.solmeza.microphone.common.RECORD_ID
import com.solmeza.microphone.controller.AdmobController
import com.solmeza.microphone.controller.NetworkController
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton

class NoteActivity : BaseActivity() {

    private val adMobController = AdmobController(this)
    private val networkController = NetworkController(this)
    private var isNetworkConnected = false
    /**
     * Stays null when the lookup by intent id finds nothing; saving and deleting then leave every
     * note unchanged.
     */
    var record: RecordFileModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)
        val adContainer = findViewById<LinearLayout>(R.id.ad_container_note)
        setupAdContainer(adContainer)
        setupAds()
        setupNetwork()
        setupViewsAction()
        getData()
    }

    override fun onDestroy() {
        super.onDestroy()
        networkController.unregister()
    }

    /**
     * Saves before leaving so edits are kept whether the user presses system back or the on-screen
     * back button.
     */
    override fun onBackPressed() {
        saveNote()
        redirectToNoteList()
    }

    private fun setupAds() {
        val adContainer = findViewById<LinearLayout>(R.id.ad_container_note)
        adMobController.setupAdContainer(adContainer)
        val adView = findViewById<AdView>(R.id.adView)
        adMobController.loadAdsMob(adView)
    }

    private fun setupNetwork() {
        networkController.setup()
        // Hides the ad while offline and shows and reloads it when a connection returns;
        // runOnUiThread keeps these view changes on the main thread whichever thread reports the
        // change.
        networkController.networkConnectedCallback {
            isNetworkConnected = it
            if (!isNetworkConnected) {
                runOnUiThread {
                    findViewById<AdView>(R.id.adView).visibility = View.GONE
                }
            } else {
                runOnUiThread {
                    findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                    findViewById<AdView>(R.id.adView).loadAd(adRequest)
                }
            }
        }
        networkController.register()
    }

    private fun getData() {
        // -1 is the fallback when the intent carries no id extra.
        val id = intent.getIntExtra(RECORD_ID, -1)
        val noteText = intent.getStringExtra(RECORD_CONTENT)
        record = realmDb.recordFileRealm.getFileById(id)
        // Text passed in the intent wins over the stored note, so a RECORD_CONTENT of "hi" shows
        // "hi" even if the record holds other text; stored text is shown only when that extra is
        // absent.
        if (noteText == null) {
            findViewById<EditText>(R.id.edt_note_content).setText(record?.text)
        } else {
            findViewById<EditText>(R.id.edt_note_content).setText(noteText)
        }
    }

    private fun setupViewsAction() {
        findViewById<MaterialButton>(R.id.btn_back).setOnClickListener {
            saveNote()
            redirectToNoteList()
        }

        findViewById<ImageButton>(R.id.btn_share).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = MIME_TYPE
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name))
            val noteText = findViewById<EditText>(R.id.edt_note_content).text.toString()
            intent.putExtra(Intent.EXTRA_TEXT, noteText)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Shares the editor's current text, unsaved edits included, through the system
            // chooser.
            startActivity(Intent.createChooser(intent, null))
        }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            saveNote()
        }

        findViewById<Button>(R.id.btn_note_delete).setOnClickListener {
            // Clears the note by writing an empty string instead of removing the record, then
            // returns to the list without saving the editor text.
            realmDb.recordFileRealm.realm.executeTransaction { realm ->
                record?.text = ""
                record?.let { realm.copyToRealmOrUpdate(it) }
            }
            redirectToNoteList()
        }
    }

    private fun saveNote() {
        // The assignment sits inside a write transaction so the database accepts the change; with
        // a null record nothing is written.
        realmDb.recordFileRealm.realm.executeTransaction {
            record?.text = findViewById<EditText>(R.id.edt_note_content).text.toString()
        }
    }

    private fun redirectToNoteList() {
        val intent = Intent(this, SoundRecordingListActivity::class.java)
        // SINGLE_TOP reuses the list screen if it is already on top instead of stacking another
        // copy, and finish removes this note screen from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }
}
