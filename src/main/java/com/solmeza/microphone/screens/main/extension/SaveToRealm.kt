/*
 * Keeps the Realm record list in step with the recordings in the app's podcasts folder. From
 * Android Q on, files are read through a MediaStore query; on older versions the folder on
 * external storage is listed directly. Both routes build RecordFileModel entries holding a path, a
 * name, a size string and a duration. checkFile inserts listed files whose names are not yet
 * stored, checkFileAvailable deletes stored rows whose names are no longer listed, and
 * saveFileToRealm inserts the one file held by the activity, with file_name as the only key used
 * to match files to rows.
 */
package com.solmeza.microphone.screens.main.extension

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.solmeza.microphone.common.APP_FOLDER
import com.solmeza.microphone.common.getDuration
import com.solmeza.microphone.common.getDurationWithFileDescriptor
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.main.activity.MainActivity

import java.io.File
import java.io.FileInputStream
import java.text.DecimalFormat

// Check File before adding to DataBase
fun MainActivity.checkFile() {
    // The API level picks the source of the listing, and both sources return the same model list
    // so the duplicate check below is shared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        checkDuplicateAndAddToDb(getFilesWithMediaStore())
    } else {
        checkDuplicateAndAddToDb(getFilesFromStorage())
    }
}

// check file and add to database
private fun MainActivity.checkDuplicateAndAddToDb(recordList: ArrayList<RecordFileModel>) {
    //Get all Record File in database
    val fileDataList = realmDb.recordFileRealm.getAllFileWithIdDes()
    // Outer loop over record file list
    repeat(recordList.size) {
        // Only file_name is compared, so a stored row with the same name in another path still
        // counts as a duplicate, and an existing row is skipped rather than updated.
        var isDuplicate = false
        // Check duplicate Inner loop
        repeat(fileDataList.size) { j ->
            if (fileDataList[j] != null) {
                // The inner loop keeps scanning after a match; null rows are passed over and never
                // count as a match.
                if (recordList[it].file_name == fileDataList[j]?.file_name) {
                    isDuplicate = true
                }
            }
        }
        // Check duplicate condition
        if (!isDuplicate) {
            // fileDataList was read once before the loop, so rows inserted here are not seen by
            // later iterations, and recordList is never compared against itself.
            realmDb.recordFileRealm.insertFile(recordList[it])
        }
    }
}

// Check if File is not available in Storage Delete File info use File Name
fun MainActivity.checkFileAvailable() {
    // The same API-level split as checkFile decides which listing the stored rows are checked
    // against.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        deleteDbIfFileNotExist(getFilesWithMediaStore())
    } else {
        deleteDbIfFileNotExist(getFilesFromStorage())
    }
}

// Compare file name with name in Database
// Delete Record info if file not available
private fun MainActivity.deleteDbIfFileNotExist(recordList: ArrayList<RecordFileModel>) {
    // Get file Data from Realm Database
    val fileInfoDb = realmDb.recordFileRealm.getAllFileWithIdDes()
    val fileExist = ArrayList<RecordFileModel>()
    // Outer Loop database RecordFileModel from the last index, so deletions don't shift unvisited entries
    for (i in fileInfoDb.size - 1 downTo 0) {
        // Delete file if file not available
        // Inner loop database RecordFileModel

        if (fileInfoDb[i] != null) {
            // A stored row survives only if some listed file has the same name, so an empty
            // recordList, for example from a missing folder or a null cursor, leaves every
            // non-null row to be deleted.
            var isAvailable = false
            // Filter Db File that is available in Folder
            repeat(recordList.size) { j ->
                // If database file name and folder file name is equal
                if (fileInfoDb[i]?.file_name == recordList[j].file_name) {
                    fileInfoDb[i]?.let { fileExist.add(it) }
                    isAvailable = true
                }
            }
            // The deletion is passed the Realm object itself, not its name.
            if (!isAvailable) {
                // if file isn't available in Folder Delete file Info in Database
                fileInfoDb[i]?.let { realmDb.recordFileRealm.deleteFile(it) }

            }
        }
    }
}

/**
 * When listFiles returns null, as it does for a missing or unreadable folder, the result is an
 * empty list.
 */
fun MainActivity.getFilesFromStorage(): ArrayList<RecordFileModel> {
    val recordList = ArrayList<RecordFileModel>()
    val fileInFolder =
        File(
            Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_PODCASTS + File.separator + APP_FOLDER
        ).listFiles()
    if (fileInFolder != null) {
        // Sorting by last-modified time puts the oldest file first, so checkFile inserts new files
        // in that order.
        fileInFolder.sortBy { it.lastModified() }
        for (mp3File in fileInFolder.toList()) {
            // Each file has its own try, so one failure, such as a null duration hitting the !!
            // below, is logged and only that file is skipped.
            try {
                //Calculate file size
                val fileSizeInMB = DecimalFormat("#.##").format(mp3File.length().toDouble() / 1048576)
                // Get total time file
                val totalTime = getDuration(mp3File)
                // capacity is the byte count divided by 1048576 and formatted with "#.##":
                // 2,621,440 bytes gives "2.5MB", while 1,048,576 bytes gives "1MB" because the
                // pattern drops trailing zeros.
                val addFileInfo = RecordFileModel(
                    file_path = mp3File.toString(),
                    file_name = mp3File.name, capacity = "${fileSizeInMB}MB",
                    duration = totalTime!!
                )
                recordList.add(addFileInfo)
            } catch (e: Exception) {
                Log.e("FileInformationError", e.message.toString())

            }
        }
    }
    return recordList

}

fun MainActivity.getFilesWithMediaStore(): ArrayList<RecordFileModel> {
    val recordList = ArrayList<RecordFileModel>()
    val collection = MediaStore.Files.getContentUri("external")
    val folderName = Environment.DIRECTORY_PODCASTS + "/$APP_FOLDER/"
    val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_TAKEN
    )
    // The pattern wraps the folder in % on both sides, so with a folder named X under Podcasts, a
    // relative_path of "Podcasts/X/sub/" also matches.
    val selection = "relative_path like ? "
    val selectionArgs = arrayOf("%$folderName%")
    val cursor = contentResolver.query(
        collection,
        projection,
        selection,
        selectionArgs,
        null
    )
    if (cursor != null) {
        while (cursor.moveToNext()) {
            try {
                val id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                val contentUri = ContentUris.withAppendedId(
                    collection,
                    id.toLong()
                )
                val name: String =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))

                // A single descriptor serves both the duration read and the size read, and it is
                // closed only after both are done.
                val pfd = contentResolver.openFileDescriptor(contentUri, "rw")!!
                val fd = pfd.fileDescriptor
                // Get total time
                val duration = getDurationWithFileDescriptor(fd)
                // Get file size
                val channel = FileInputStream(fd).channel
                // The size comes from the FileChannel over the descriptor; it is not read from a
                // cursor column.
                val fileSize = channel.size()
                pfd.close()
                val fileSizeInMB = DecimalFormat("#.##").format(fileSize.toDouble() / 1048576) + "MB"

                Log.i(
                    "Cursor",
                    "$contentUri --- $name --- $duration --- $fileSizeInMB"
                )
                recordList.add(
                    RecordFileModel(
                        file_path = contentUri.toString(),
                        file_name = name, capacity = fileSizeInMB, duration = duration.toString()
                    )
                )

            } catch (e: Exception) {
                // An exception whose message is null is dropped without being logged.
                e.message?.let {
                    Log.e("FileInformationError", it)
                }
            }
        }
    }
    // The cursor is closed once, after the loop; the safe call covers a null result from the
    // query.
    cursor?.close()
    return recordList
}

// Save file to Realm Database
fun MainActivity.saveFileToRealm() {
    // Only one of the two fields is read, chosen by API level: mediaFileUri on Q and above,
    // mp3File below, so that field must be set before this call or the !! throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        getFileInformationWithMediaStore(mediaFileUri!!)
    } else {
        getFileInformation(mp3File!!.path)
    }
}

/**
 * Unlike checkFile, this inserts without any duplicate check.
 */
private fun MainActivity.getFileInformation(filePath: String) {
    val file = File(filePath)
    //Calculate file size
    val fileSizeInMB = DecimalFormat("#.##").format(file.length().toDouble() / 1048576) + "MB"
    // Get total time file
    val totalTime = getDuration(file)
    Log.i(
        "Cursor",
        "${file.path} --- ${file.name} --- $totalTime --- $fileSizeInMB"
    )
    // fileSizeInMB already ends in "MB" here, which is the same format the listing functions produce.
    try {
        val addFileInfo = RecordFileModel(
            file_path = file.path,
            file_name = file.name, capacity = fileSizeInMB,
            duration = totalTime!!
        )
        realmDb.recordFileRealm.insertFile(addFileInfo)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The name comes from DocumentFile, and the query then searches the whole external Files
 * collection by that name, so every row with this name in any folder is measured and inserted,
 * with file_path rebuilt from each row's _ID.
 */
private fun MainActivity.getFileInformationWithMediaStore(urlFile: Uri) {
    val collection = MediaStore.Files.getContentUri("external")
    val mp3File = DocumentFile.fromSingleUri(this, urlFile)
    val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_TAKEN
    )
    // Only rows whose display name is exactly this name are inserted.
    val selection = "_display_name = ? "
    val selectionArgs = arrayOf(mp3File!!.name)
    val cursor = contentResolver.query(
        collection,
        projection,
        selection,
        selectionArgs,
        null
    )
    if (cursor != null) {
        while (cursor.moveToNext()) {
            try {
                val id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                val contentUri = ContentUris.withAppendedId(
                    collection,
                    id.toLong()
                )
                val name: String =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))

                // As in getFilesWithMediaStore, one descriptor gives both the duration and the
                // size, and it is closed before the model is built.
                val pfd = contentResolver.openFileDescriptor(contentUri, "rw")!!
                val fd = pfd.fileDescriptor
                // Get total time
                val duration = getDurationWithFileDescriptor(fd)
                // Get file size
                val channel = FileInputStream(fd).channel
                val fileSize = channel.size()
                pfd.close()
                val fileSizeInMB = DecimalFormat("#.##").format(fileSize.toDouble() / 1048576) + "MB"

                Log.i(
                    "Cursor",
                    "$contentUri --- $name --- $duration --- $fileSizeInMB"
                )
                // Failures while building or inserting the model print a stack trace here, while
                // failures while opening or measuring the file fall to the outer catch and are
                // logged by message.
                try {
                    val addFileInfo = RecordFileModel(
                        file_path = contentUri.toString(),
                        file_name = name, capacity = fileSizeInMB,
                        duration = duration!!
                    )
                    realmDb.recordFileRealm.insertFile(addFileInfo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.message?.let {
                    Log.e("FileInformationError", it)
                }
            }
        }
    }
    cursor?.close()
}
