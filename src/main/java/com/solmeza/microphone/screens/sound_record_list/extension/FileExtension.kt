/*
 * Deletes recordings either through the content resolver by display name or directly by file path.
 */
package com.solmeza.microphone.screens.sound_record_list.extension

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity

import java.io.File

/**
 * Deletes the rows under this Uri whose display name matches the first element of arrayAudioName.
 */
fun Uri.deleteFileWithMediaStore(context: Context, arrayAudioName: Array<String>) {
    context.contentResolver.delete(
        this,
        "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
        arrayAudioName
    )
}

fun SoundRecordingListActivity.deleteRecordFile(filePath: String) {
    File(filePath).apply {
        if (this.exists()) {
            delete()
        }
    }
}
