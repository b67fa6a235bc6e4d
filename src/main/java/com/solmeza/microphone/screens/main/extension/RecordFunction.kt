/*
 * Starts audio; while isRecording is set it also passes a target, mediaFileUri on Android 10 and
 * later and mp3File below that.
 */
package com.solmeza.microphone.screens.main.extension

import android.os.Build
import com.solmeza.microphone.screens.main.activity.MainActivity

fun MainActivity.recordFunctionStatus() {
    if (isRecording) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audio.start(null, mediaFileUri)
        } else {
            audio.start(mp3File, null)
        }
    } else {
        audio.start()
    }
}
