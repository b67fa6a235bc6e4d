/*
 * Wraps a native MP3 encoding library that is loaded when an instance is made. The four-argument
 * init forwards to the native init with quality 7, and getLibVersion shows the native version
 * string in a short toast.
 */
package com.solmeza.microphone.controller

import android.content.Context
import android.widget.Toast

class Mp3Encoder {

    init {
        System.loadLibrary("mp3lame")
    }


    fun init(inSampleRate: Int, outChannel: Int, outSampleRate: Int, outBitrate: Int){
         init(inSampleRate, outChannel, outSampleRate, outBitrate, 7)
    }


    fun getLibVersion(context: Context){
        Toast.makeText(context, getVersion(), Toast.LENGTH_SHORT).show()
    }

    private  external fun getVersion(): String?
    external fun  init(inSampleRate: Int, outChannel: Int, outSampleRate: Int, outBitrate: Int, quality: Int)
    external fun  encode(buffer_l: ShortArray, buffer_r: ShortArray, samples: Int, mp3buf: ByteArray): Int
    external fun  flush(mp3buf: ByteArray): Int
    external fun  close()


}
