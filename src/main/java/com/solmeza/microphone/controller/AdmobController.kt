/*
 * Sizes a banner container to the screen and drives banner and interstitial ads through the Google
 * Mobile Ads SDK. setupAdContainer measures the display height in dp, picks a banner height and
 * converts it to pixels for the view. loadAdsMob must run first, because it creates the lateinit
 * interstitialAd that loadInterstitialAd, showInterstitialAd and interstitialAdListener use, and
 * they throw if it is not yet set.
 */
package com.solmeza.microphone.controller

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import kotlin.math.roundToLong

class AdmobController(val context: Context){

    lateinit var interstitialAd:InterstitialAd

    fun setupAdContainer(view: View){

        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Pixels divided by density gives dp: for example, 1920 px at density 3.0 is 640 dp, which
        // falls in the 400..720 branch and gets a 50 dp container.
        val deviceHeightDP = (displayMetrics.heightPixels / displayMetrics.density).roundToLong()

        when {

            deviceHeightDP < 400 -> setAdContainerHeight(32, view)
            deviceHeightDP in 400..720 -> setAdContainerHeight(50, view)

            else -> setAdContainerHeight(90, view)
        }
    }


    private fun setAdContainerHeight(heightDP: Int, view: View){
        val resources = context.resources

        val density = resources.displayMetrics.densityDpi

        // densityDpi over the 160 dpi baseline is the pixel scale, so 50 dp at 320 dpi becomes 50
        // * 2 = 100 px, and toInt drops any fraction.
        val height = (heightDP.toFloat() * (density.toFloat() / DisplayMetrics.DENSITY_DEFAULT))

        view.layoutParams.height = height.toInt()
    }


    fun loadAdsMob(adView: AdView){
        interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        val adRequest = AdRequest.Builder()
            .build()

        adView.loadAd(adRequest)

        adView.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The banner is made visible on success and set to GONE on failure, so it takes no
                // layout space when no ad is available.
                adView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                adView.visibility = View.GONE
            }
        }

    }


    fun loadInterstitialAd(){
        interstitialAd.loadAd(AdRequest.Builder().build())
    }


    fun showInterstitialAd():Boolean{

        // Returns false without showing anything when no interstitial has finished loading, so the
        // caller can go on without an ad.
        if (interstitialAd.isLoaded){
            interstitialAd.show()

            return true
        }
        return false
    }


    fun interstitialAdListener(onAdLoad: (Boolean) -> Unit
                             , onFailed: (Boolean) -> Unit
                             , onClose: (Boolean) -> Unit){

        interstitialAd.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()

                onAdLoad.invoke(true)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                onFailed(true)
            }

            override fun onAdClosed() {
                super.onAdClosed()

                onClose(true)
            }
        }
    }

}
