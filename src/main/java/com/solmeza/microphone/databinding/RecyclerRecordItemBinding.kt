/*
 * Wraps one inflated recycler_record_item row. The four control views are looked up once, when the
 * binding is built. The record's name, size, duration and check state reach the row's views only
 * when executePendingBindings runs, so setting record by itself changes nothing on screen.
 */
package com.solmeza.microphone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import com.solmeza.microphone.R
import com.solmeza.microphone.model.RecordFileModel

/**
 * Binding of recycler_record_item, written by hand as no data-binding generator runs here. The
 * record is shown on the row's views once executePendingBindings runs.
 */
class RecyclerRecordItemBinding private constructor(val root: View) {
    val btnPlay: ImageButton = root.findViewById(R.id.btn_play)
    val chkFile: CheckBox = root.findViewById(R.id.chk_file)
    val btnNote: ImageButton = root.findViewById(R.id.btn_note)
    val btnConvert: Button = root.findViewById(R.id.btn_convert)

    var record: RecordFileModel? = null

    /**
     * With record null, every view keeps what it showed before. The three text views are looked up
     * again on each call.
     */
    fun executePendingBindings() {
        record?.let {
            root.findViewById<TextView>(R.id.tv_file_name).text = it.file_name
            root.findViewById<TextView>(R.id.tv_file_size).text = it.capacity
            root.findViewById<TextView>(R.id.tv_duration).text = it.getDurationWithFormat()
            chkFile.isChecked = it.isCheck
        }
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RecyclerRecordItemBinding(inflater.inflate(R.layout.recycler_record_item, parent, attachToParent))
    }
}
