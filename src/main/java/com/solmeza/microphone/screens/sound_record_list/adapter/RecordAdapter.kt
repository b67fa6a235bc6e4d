/*
 * Shows recorded files in a RecyclerView and passes row actions to an IRecordAdapter. Each bind
 * fills the row, enables the note button only when the record has text, and wires up the checkbox,
 * play and convert buttons. Checkbox clicks keep selectedRecordList in step with each record's
 * isCheck and report whether some or all rows are selected. Play clicks let only one record play
 * at a time by clearing isPlaying on the others and redrawing their rows.
 */
package com.solmeza.microphone.screens.sound_record_list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmeza.microphone.R
import com.solmeza.microphone.databinding.RecyclerRecordItemBinding
import com.solmeza.microphone.model.RecordFileModel

class RecordAdapter(val recordList: ArrayList<RecordFileModel>, private val iRecordAdapter: IRecordAdapter) :
    RecyclerView.Adapter<RecordHolder>() {
    /**
     * Set from the parent in onCreateViewHolder, which runs before any bind, so btnNoteEvents can
     * read colors from it.
     */
    private lateinit var context: Context
    /**
     * Records the user has checked; comparing its size with recordList.size tells whether every
     * row is selected.
     */
    val selectedRecordList = ArrayList<RecordFileModel>()
    /**
     * Read by allItemCheck: true checks every record, false unchecks every record.
     */
    var isDeleteAll: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val binding = RecyclerRecordItemBinding.inflate(inflater, parent, false)
        return RecordHolder(binding)
    }

    override fun getItemCount(): Int {
        return recordList.size
    }

    override fun onBindViewHolder(holder: RecordHolder, position: Int) {
        val soundRecord = recordList[position]
        holder.binding(soundRecord)
        btnNoteEvents(holder, soundRecord)
        chkFileListener(holder, soundRecord)
        btnPlayEvents(holder, soundRecord, position)

        //button convert speech to text
        holder.btnConvert.setOnClickListener {
            iRecordAdapter.convertListener(soundRecord)
        }
    }

    //button note listener - set enabling
    private fun btnNoteEvents(holder: RecordHolder, soundRecord: RecordFileModel) {
        holder.btnNoteListener(context, soundRecord)
        // A record with no text has no note to open, so its button is disabled and greyed.
        if (soundRecord.text.isEmpty()) {
            holder.btnNoteEnable(false)
            holder.btnNote.setColorFilter(context.getColor(R.color.disable))
        } else {
            holder.btnNoteEnable(true)
            holder.btnNote.setColorFilter(context.getColor(R.color.enable))
        }
    }

    private fun chkFileListener(holder: RecordHolder, soundRecord: RecordFileModel) {
        holder.chkFile.setOnClickListener {
            soundRecord.isCheck = holder.chkFile.isChecked
            if (holder.chkFile.isChecked) {
                selectedRecordList.add(soundRecord)
                // With 3 records, the third check makes the size 3 and reports all selected, while
                // the first two report only some selected.
                if (selectedRecordList.isNotEmpty() && selectedRecordList.size == recordList.size) {
                    //all selected
                    iRecordAdapter.checkListener(true, true)
                } else {
                    iRecordAdapter.checkListener(true, false)
                }
            } else {
                selectedRecordList.remove(soundRecord)
                // Unchecking reports none selected only when the list becomes empty; otherwise
                // some rows are still selected.
                if (selectedRecordList.isEmpty()) {
                    iRecordAdapter.checkListener(false, false)
                } else {
                    iRecordAdapter.checkListener(true, false)
                }
            }
        }
    }

    private fun btnPlayEvents(holder: RecordHolder, soundRecord: RecordFileModel, position: Int) {

        // A recycled view may show either icon, so each row is set to match its record.
        if (!soundRecord.isPlaying) {
            holder.btnPlay.setImageResource(R.drawable.ic_play_arrow)
        } else {
            holder.btnPlay.setImageResource(R.drawable.ic_pause)
        }

        holder.btnPlay.setOnClickListener {
            if (!soundRecord.isPlaying) {
                // Stops any other playing record and redraws its row so that row shows the play
                // icon again.
                for (i in 0 until recordList.size) {
                    if (recordList[i].isPlaying) {
                        recordList[i].isPlaying = false
                        notifyItemChanged(i)
                    }
                }
                soundRecord.isPlaying = true
                holder.btnPlay.setImageResource(R.drawable.ic_pause)
            } else {
                soundRecord.isPlaying = false
                holder.btnPlay.setImageResource(R.drawable.ic_play_arrow)
            }

            // The listener gets the isPlaying state after this click has toggled it.
            iRecordAdapter.playListener(position, soundRecord)
        }

    }

    /**
     * Rebuilds selectedRecordList from isDeleteAll and sets each record's isCheck to match; it
     * does not notify the adapter itself.
     */
    fun allItemCheck() {
        selectedRecordList.clear()
        for (data in recordList) {
            if (isDeleteAll) {
                data.isCheck = isDeleteAll
                selectedRecordList.add(data)
            } else {
                data.isCheck = isDeleteAll
                selectedRecordList.remove(data)
            }
        }
    }
}
