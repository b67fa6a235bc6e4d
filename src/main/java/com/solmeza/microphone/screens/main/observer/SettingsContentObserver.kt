/*
 * Forwards every content change it is told about to the volume callback, then logs it; the Handler
 * given to the superclass decides which thread onChange runs on.
 */
package com.solmeza.microphone.screens.main.observer

import android.database.ContentObserver
import android.os.Handler
import android.util.Log

class SettingsContentObserver(handler: Handler, private val iVolumeCallBack: IVolumeCallBack) :
    ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)

        iVolumeCallBack.onVolumeChange()
        Log.d("SettingsContentObserver", "Settings change detected")
    }

    interface IVolumeCallBack {
        fun onVolumeChange()
    }

}
