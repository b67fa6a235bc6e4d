/*
 * Stands in for the parts of Android's media host that Robolectric lacks, for the tests and the start
 * example only (never the app's manifest): the media provider behind MediaStore, and an MP3's duration
 * for MediaMetadataRetriever and MediaPlayer, counted from the file's own frames.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns

import javazoom.jl.decoder.Bitstream

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import java.nio.channels.Channels

object MediaHost {
    /** Registers the media provider and lets MediaPlayer read a source's duration from its frames. */
    fun install() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = ReflectionHelpers.getField<String>(source, "dataSource")
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            val input = if (name.startsWith("/")) FileInputStream(name) else resolver.openInputStream(Uri.parse(name))!!
            ShadowMediaPlayer.MediaInfo(input.use { mp3DurationMillis(it) }?.toInt() ?: 0, 0)
        }
    }

    /** Sums the frames' lengths; null when the stream holds no MP3 frame, as Android gives no duration. */
    fun mp3DurationMillis(input: InputStream): Long? {
        val bitstream = Bitstream(input)
        var millis = 0f
        var frames = 0
        while (true) {
            val header = bitstream.readFrame() ?: break
            millis += header.ms_per_frame()
            frames++
            bitstream.closeFrame()
        }
        return if (frames == 0) null else millis.toLong()
    }
}

/** Media provider: one table behind the Files and Audio collections; each row's file is real on disk. */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, _data TEXT, duration INTEGER, datetaken INTEGER)"
        )
        return true
    }

    /** As Android does: ".mp3" ends an audio/mpeg display name and relative_path ends in '/'. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        var name = row.getAsString(MediaColumns.DISPLAY_NAME)
        if (row.getAsString(MediaColumns.MIME_TYPE) == "audio/mpeg" && !name.endsWith(".mp3")) name += ".mp3"
        val path = row.getAsString(MediaColumns.RELATIVE_PATH).trimEnd('/') + "/"
        val file = File(Environment.getExternalStorageDirectory(), path + name)
        file.parentFile!!.mkdirs()
        file.createNewFile()
        row.put(MediaColumns.DISPLAY_NAME, name)
        row.put(MediaColumns.RELATIVE_PATH, path)
        row.put(MediaColumns.DATA, file.path)
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?
    ): Cursor {
        val (where, whereArgs) = where(uri, selection, args)
        return db.query("files", projection, where, whereArgs, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (where, whereArgs) = where(uri, selection, args)
        db.query("files", arrayOf(MediaColumns.DATA), where, whereArgs, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("files", where, whereArgs)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(MediaColumns.DATA), null, null, null).use {
            if (!it.moveToFirst()) throw java.io.FileNotFoundException(uri.toString())
            it.getString(0)
        }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    /** A Uri ending in an id narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return Pair(selection, args?.map { it }?.toTypedArray())
        val where = if (selection == null) "_id = ?" else "($selection) AND _id = ?"
        return Pair(where, (args.orEmpty().toList() + id.toString()).toTypedArray())
    }
}

/** MediaMetadataRetriever that reads an MP3's duration from the file's frames. */
@Implements(MediaMetadataRetriever::class)
class ShadowMp3MetadataRetriever {
    private var duration: Long? = null

    @Implementation
    fun setDataSource(path: String) {
        duration = FileInputStream(path).use { MediaHost.mp3DurationMillis(it) }
    }

    @Implementation
    fun setDataSource(fd: FileDescriptor) {
        val channel = FileInputStream(fd).channel
        duration = MediaHost.mp3DurationMillis(Channels.newInputStream(channel.position(0)))
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) duration?.toString() else null
}
