/*
 * Top-level helpers for recordings. They read media duration, format milliseconds as HH:MM:SS,
 * convert dp to pixels, build timestamp strings and create the target for a new MP3 recording.
 * createFile returns a MediaStore Uri on Android 10 and later, or a plain File in the public
 * podcasts folder on older versions, so callers must check the type.
 */
package com.solmeza.microphone.common

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log

import java.io.File
import java.io.FileDescriptor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getDuration(file: File): String? {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        // Duration comes back as a millisecond string, or null if the metadata lacks it. Calling
        // release in finally frees the native retriever even when setDataSource throws.
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    } finally {
        retriever.release()
    }
}

fun getDurationWithFileDescriptor(file: FileDescriptor): String? {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file)
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    } finally {
        retriever.release()
    }
}

fun formatMilliSecond(milliseconds: Long): String {
    val hourMillis = 3600000L
    val hours = (milliseconds / hourMillis).toInt()
    val remainder = milliseconds % hourMillis
    // Example: 3,725,000 ms gives 1 hour with a remainder of 125,000, which is 2 minutes and 5
    // seconds, formatted as "01:02:05".
    val minutes = remainder.toInt() / 60000
    val seconds = (remainder % 60000 / 1000).toInt()

    val hoursStr = if (hours < 10) "0$hours" else hours.toString()
    val minutesStr = if (minutes < 10) "0$minutes" else minutes.toString()
    val secondsStr = if (seconds < 10) "0$seconds" else seconds.toString()

    return "$hoursStr:$minutesStr:$secondsStr"
}

fun convertDpToPixel(dp: Int, context: Context): Int {
    val resources = context.resources
    return (dp * (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
}

fun getCurrentDateFormat(): String {
    val date = Date()
    return SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(date)
}

/**
 * Returns a Uri, a File or null, typed as Any?. The Q branch yields null if the insert fails.
 */
fun createFile(contentResolver: ContentResolver): Any? {
    val timeStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date())

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PODCASTS +"/${APP_FOLDER}")
        }
        return contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
    } else {
        val recordFolder = File(Environment.getExternalStorageDirectory(), Environment
            .DIRECTORY_PODCASTS + File.separator + APP_FOLDER)

        // Null is returned only when the folder neither exists nor can be created.
        if (recordFolder.exists() || recordFolder.mkdirs()) {
            val file = File(recordFolder.path + File.separator + timeStamp + ".mp3")
            Log.i("picture file", file.toString())
            return file
        }
        Log.d("Path", recordFolder.path)
        return null
    }
}
