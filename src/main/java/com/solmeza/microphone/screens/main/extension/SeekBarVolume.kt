package com.solmeza.microphone.screens.main.extension

import android.widget.SeekBar
import android.widget.TextView

import com.solmeza.microphone.R
import com.solmeza.microphone.screens.main.activity.MainActivity

// Setup SeekBar Volume
fun MainActivity.setupSeekVolume() {
    // Get max volume
    maxVolume = audio.getMaxVolume()
    // set max seekBarVolume
    findViewById<SeekBar>(R.id.seek_volume).max = maxVolume
    // The initial progress is set before the listener is attached, so this first update does not
    // write back to audio.volume.
    updateVolume()
    seekVolumeListener()
}

// SeekBar SeekListener
fun MainActivity.seekVolumeListener() {
    val seekBarVolume = findViewById<SeekBar>(R.id.seek_volume)
    seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // This also runs for programmatic progress changes, because fromUser is not checked, so
        // updateVolume writes its value back through here.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Set volume
            audio.setVolume(progress)
            // Get current volume
            val curVolume = audio.getVolume()
            // Get volume percent and display
            val percent = calculateVolumePercent(curVolume) + "%"
            findViewById<TextView>(R.id.tv_volume_percent).text = percent

        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            //Do Nothing
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Do Nothing
        }
    })
}

// Set Volume to SeekBar Volume
fun MainActivity.updateVolume() {
    // Get current volume
    val curVolume = audio.getVolume()
    // Update seekBar
    findViewById<SeekBar>(R.id.seek_volume).progress = curVolume
    val volumePercent = calculateVolumePercent(curVolume) + "%"
    findViewById<TextView>(R.id.tv_volume_percent).text = volumePercent

}

// Calculate Volume Percent in Setting
fun MainActivity.calculateVolumePercent(curVolume: Int): String {
    // Integer division truncates; with maxVolume 15 and volume 7, 700 / 15 gives "46". maxVolume
    // must be set and nonzero first, or this throws ArithmeticException.
    return (curVolume * 100 / maxVolume).toString()
}

// Set Specific Volume Percent
fun MainActivity.setPercentVolume(percent: Int) {
    // The percent is scaled by maxVolume and truncated, so 50 of 15 gives 7.
    audio.setVolume(percent * maxVolume / 100)
    updateVolume()
}
