/*
 * Callbacks the record list adapter raises for play, convert and checkbox events in each row.
 */
package com.solmeza.microphone.screens.sound_record_list.adapter

import com.solmeza.microphone.model.RecordFileModel

interface IRecordAdapter {
    fun playListener(position:Int,soundRecordModel: RecordFileModel)
    fun convertListener(soundRecordModel: RecordFileModel)
    fun checkListener(isCheck : Boolean,isAllCheck : Boolean)
}
