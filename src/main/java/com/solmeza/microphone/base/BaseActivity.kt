/*
 * Shared base for activities: it initialises the Mobile Ads SDK on create, and it exposes one ad
 * request and the Realm database instance to subclasses. It also offers toast, snackbar,
 * progress-visibility and ad-banner sizing helpers. setupAdContainer reads the screen height in dp
 * to pick a banner height, which setAdContainerHeight converts back to pixels.
 */
package com.solmeza.microphone.base

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solmeza.microphone.database.RealmDataBase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar

import kotlin.math.roundToLong

open class BaseActivity : AppCompatActivity() {
    /**
     * Built once for each activity instance.
     */
    val adRequest = AdRequest.Builder().build()
    val realmDb = RealmDataBase.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileAds.initialize(this) {}
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showAutoCloseSnackBar(view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    fun showSnackbar(contextView: View, message: String) {
        val snackbar = Snackbar.make(contextView, message, Snackbar.LENGTH_INDEFINITE)
        // With indefinite duration, the snackbar stays until the OK action dismisses it or another
        // snackbar replaces it.
        snackbar.setAction("OK") {
            snackbar.dismiss()
        }
        snackbar.show()
    }

    /**
     * Show/Hide ProgressBar
     */
    fun setProgressVisibility(view: FrameLayout, viewStatus: Int) {
        view.visibility = viewStatus
    }

    fun setupAdContainer(view: View) {
        val displayMetrics = DisplayMetrics()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        val heightPixels = displayMetrics.heightPixels
        val dpHeight = (heightPixels / displayMetrics.density).roundToLong()

        // Example: a 1920 px tall screen at density 3.0 gives 640 dp, which falls in 400..720, so
        // the 50 dp height is chosen.
        if (dpHeight < 400) {
            setAdContainerHeight(32, view)
        } else if (dpHeight in 400..720) {
            setAdContainerHeight(50, view)
        } else {
            setAdContainerHeight(90, view)
        }
    }

    private fun setAdContainerHeight(heightDP: Int, view: View) {
        // densityDpi divided by the 160 dpi baseline gives the scale, so 50 dp at 480 dpi becomes
        // 150 px.
        val heightPX = heightDP * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        view.layoutParams.height = heightPX.toInt()
    }
}
