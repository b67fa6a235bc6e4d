/*
 * Creates the activity's ad controller and has it load a banner into the layout's AdView, so the
 * content view must already be set.
 */
package com.solmeza.microphone.screens.main.extension

import com.solmeza.microphone.R
import com.solmeza.microphone.controller.AdmobController
import com.solmeza.microphone.screens.main.activity.MainActivity
import com.google.android.gms.ads.AdView

fun MainActivity.setupAdsMob() {
    adMobController = AdmobController(this)
    adMobController.loadAdsMob(findViewById<AdView>(R.id.adView))
}
