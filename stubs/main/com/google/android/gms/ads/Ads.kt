// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt
// here: it never fetches or draws an ad. Every load succeeds and reports through the listener later
// on the main looper; an interstitial's show() acts as if the user closed it at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Runs the block later on the main looper, as the ad service reports its results. */
private fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    /** Reports completion to the listener later on the main looper. */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        postToMain { listener.onInitializationComplete(InitializationStatus()) }
    }
}

/** A request for an ad; it carries nothing. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** Receives the results of an ad's load and its closing. */
open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdClosed() {}
}

/** A banner view that layouts inflate; it stays empty. */
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var adListener: AdListener? = null

    /** The listener set when the load finishes is the one told, so it may be set after loadAd. */
    fun loadAd(request: AdRequest) {
        postToMain { adListener?.onAdLoaded() }
    }
}

/** A full-screen ad that is loaded, then shown once. */
class InterstitialAd(context: Context) {

    var adUnitId: String? = null

    var adListener: AdListener? = null

    var isLoaded = false
        private set

    private var isShowing = false

    fun loadAd(request: AdRequest) {
        postToMain {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /**
     * Shows a loaded ad, which the user closes at once: it is no longer loaded, and onAdClosed
     * follows on the main looper. Does nothing when no ad is loaded or one is still showing.
     */
    fun show() {
        if (!isLoaded || isShowing) return
        isLoaded = false
        isShowing = true
        postToMain {
            isShowing = false
            adListener?.onAdClosed()
        }
    }
}
