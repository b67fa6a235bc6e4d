// Stand-in for Google Mobile Ads' initialization types (com.google.android.gms.ads.initialization),
// an ad service that is not rebuilt here; used by the MobileAds stand-in in ../Ads.kt.
package com.google.android.gms.ads.initialization

/** What MobileAds.initialize reports when it is done. */
class InitializationStatus

/** Called on the main looper once MobileAds.initialize is done. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
