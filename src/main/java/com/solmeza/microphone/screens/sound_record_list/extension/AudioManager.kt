/*
 * Reads and sets the music stream volume through the activity's audioManager; setVolume passes no
 * flags, so no system volume UI is shown.
 */
package com.solmeza.microphone.screens.sound_record_list.extension

import android.media.AudioManager

import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity

/*get current volume*/
fun SoundRecordingListActivity.getCurrentVolume(): Int {
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
}

/*set volume*/
fun SoundRecordingListActivity.setVolume(index: Int) {
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
}
