/*
 * Records microphone audio to a file and plays it back, holding at most one MediaRecorder and one
 * MediaPlayer that are released and nulled when stopped. On Android Q and later, recording writes
 * to fileDescriptor and playback reads filePath as a content Uri; earlier versions use filePath as
 * a plain path. mediaPlayComplete only attaches its listener to a player that already exists, so
 * it belongs after onPlay(true).
 */
package com.solmeza.microphone.controller

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.FileDescriptor
import java.io.IOException

class MediaRecordController(val context: Context){

    companion object {
        const val LOG_TAG = "MediaRecordController"
    }

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null

    var filePath: String = ""
    var fileDescriptor: FileDescriptor? = null

    fun onRecord(start: Boolean){
        if (start) startRecording() else stopRecording()
    }

    fun onPlay(start: Boolean){
        if (start) startPlaying() else stopPlaying()
    }


    private fun startRecording(){
        recorder = MediaRecorder().also {
            // MediaRecorder needs the audio source and output format set before the output file
            // and encoder settings; the settings here give mono 44.1 kHz audio at 96 kbps.
            it.setAudioSource(MediaRecorder.AudioSource.MIC)
            it.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                it.setOutputFile(fileDescriptor)
            }else{
                it.setOutputFile(filePath)
            }
            it.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
            it.setAudioChannels(1)
            it.setAudioSamplingRate(44100)
            it.setAudioEncodingBitRate(96000)

            try {
                it.prepare()
            }catch (e: IOException){
                Log.e(LOG_TAG, "prepare() failed")
                // An unprepared recorder cannot start, so it is released and not kept.
                it.release()
                return
            }

            it.start()
        }
    }


    private fun stopRecording(){
        recorder?.let {
            it.stop()
            it.release()

        }
        // Clearing the field makes pauseRecord and resumeRecord do nothing after stopping, and a
        // repeated stop is also a no-op.
        recorder = null
    }


    private fun startPlaying(){
        player = MediaPlayer().apply {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    setDataSource(context, Uri.parse(filePath))
                }else{
                    setDataSource(filePath)
                }
                prepare()
                start()
            }catch (e: IOException){
                // On failure, the unprepared player is still stored in player, so stopPlaying can
                // release it later.
                Log.e(LOG_TAG, "prepare() failed--${e.message}")
            }
        }
    }

    fun mediaPlayComplete(callback: (Boolean) -> Unit){
        player?.let {
            it.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                override fun onCompletion(player: MediaPlayer?) {
                    // The player is released before the callback runs, so it is already gone when
                    // the caller learns with false that playback ended.
                    stopPlaying()
                    callback(false)
                }
            })
        }
    }

    fun pauseRecord(){
        recorder?.let {
            it.pause()
        }
    }

    fun resumeRecord(){
        recorder?.let {
            it.resume()
        }
    }

    private fun stopPlaying(){
        player?.release()
        player = null
    }
}
