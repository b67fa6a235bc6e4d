/*
 * Holds one row's views and binds a RecordFileModel to the data-binding layout. The note button
 * opens NoteActivity with the record's id and then finishes the current screen, so the context it
 * is given must be an Activity.
 */
package com.solmeza.microphone.screens.sound_record_list.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.RecyclerView

import com.solmeza.microphone.common.RECORD_ID
import com.solmeza.microphone.databinding.RecyclerRecordItemBinding
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.note.NoteActivity

class RecordHolder(private val bind: RecyclerRecordItemBinding) :
    RecyclerView.ViewHolder(bind.root) {
    val btnPlay = bind.btnPlay
    val chkFile = bind.chkFile
    val btnNote = bind.btnNote
    val btnConvert = bind.btnConvert
    fun binding(record: RecordFileModel) {
        bind.record = record
        // Applies the binding now, so the row shows this record before it is drawn rather than on
        // a later frame.
        bind.executePendingBindings()
    }

    fun btnNoteEnable(enable:Boolean) {
        btnNote.isEnabled = enable
    }

    fun btnNoteListener(context: Context, record: RecordFileModel) {
        btnNote.setOnClickListener {
            val intent = Intent(context, NoteActivity::class.java)
            intent.putExtra(RECORD_ID, record.id)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
            (context as Activity).finish()
        }
    }

}
