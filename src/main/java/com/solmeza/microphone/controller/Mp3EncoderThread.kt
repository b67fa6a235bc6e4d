package com.solmeza.microphone.controller

import android.content.Context
import android.net.Uri

import com.solmeza.microphone.common.MP3_ENCODER_CHANNEL

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * Encodes the queued microphone reads to MP3 through LAME and writes them to file (below Android 10)
 * or fileUri (Android 10 and up). Audio records 16-bit mono PCM, the only input this thread takes, so
 * channelCount and audioFormat only describe it.
 */
class Mp3EncoderThread(
    private val context: Context,
    private val file: File?,
    private val fileUri: Uri?,
    samplesPerRead: Int,
    private val sampleRate: Int,
    channelCount: Int,
    audioFormat: Int
) : Thread() {

    /**
     * One read of samples. The data is copied, because Audio reuses one array for every read.
     */
    class ChangeBuffer(data: ShortArray, val readSize: Int) {
        val data: ShortArray = data.copyOf()
    }

    interface EncodeFinishListener {
        fun onFinish()
    }

    companion object {
        /** Output bitrate in kbps. */
        private const val BIT_RATE = 32

        /** Queued by stopSafe after the last read; run stops taking buffers when it meets it. */
        private val END_OF_INPUT = ChangeBuffer(ShortArray(0), 0)
    }

    private val queue = LinkedBlockingQueue<ChangeBuffer>()
    private val mp3Encoder = Mp3Encoder()

    // Worst case size from LAME's docs: 1.25 * samples + 7200 bytes.
    private val mp3Buffer = ByteArray((1.25 * samplesPerRead + 7200).toInt())

    @Volatile
    private var finishListener: EncodeFinishListener? = null

    fun addChangeBuffer(buffer: ChangeBuffer) {
        queue.put(buffer)
    }

    /**
     * Lets the thread encode what is already queued, flush and close the file, then call listener.
     * Returns once that is done, so the caller can read the finished file.
     */
    fun stopSafe(listener: EncodeFinishListener) {
        finishListener = listener
        queue.put(END_OF_INPUT)
        join()
    }

    override fun run() {
        // Quality 7 through the four-argument init; the output keeps the input's sample rate.
        mp3Encoder.init(sampleRate, MP3_ENCODER_CHANNEL, sampleRate, BIT_RATE)
        val output: OutputStream? =
            if (file != null) FileOutputStream(file)
            else fileUri?.let { context.contentResolver.openOutputStream(it) }

        while (true) {
            val buffer = queue.take()
            if (buffer === END_OF_INPUT) break
            // A read that is not positive is one of AudioRecord's error codes.
            if (buffer.readSize <= 0) continue
            // Mono: the same samples go in as left and right.
            val size = mp3Encoder.encode(buffer.data, buffer.data, buffer.readSize, mp3Buffer)
            if (size > 0) output?.write(mp3Buffer, 0, size)
        }

        val size = mp3Encoder.flush(mp3Buffer)
        if (size > 0) output?.write(mp3Buffer, 0, size)
        output?.close()
        mp3Encoder.close()
        finishListener?.onFinish()
    }
}
