/*
 * Shows the banner ad and loads it while a Wi-Fi or Ethernet network is available, and hides it
 * when that network is lost. Each callback posts its work to the AdView, so isNetworkConnected and
 * the view change on the UI thread rather than the connectivity callback thread. adRequest must
 * exist before a matching network appears. The callback stays registered until other code
 * unregisters networkCallback.
 */
package com.solmeza.microphone.screens.main.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.View
import com.solmeza.microphone.R
import com.solmeza.microphone.screens.main.activity.MainActivity
import com.google.android.gms.ads.AdView

fun MainActivity.setupNetworkCallback() {
    networkManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            findViewById<AdView>(R.id.adView).post {
                isNetworkConnected = true
                findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                findViewById<AdView>(R.id.adView).loadAd(adRequest)
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            findViewById<AdView>(R.id.adView).post {
                isNetworkConnected = false
                findViewById<AdView>(R.id.adView).visibility = View.GONE
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            findViewById<AdView>(R.id.adView).post {
                isNetworkConnected = false
                findViewById<AdView>(R.id.adView).visibility = View.GONE
            }
        }
    }

    // Listing two transports matches a network that has either one, so a device on cellular alone
    // never reaches onAvailable.
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .build()
    // Registering also triggers onAvailable for a matching network that is already connected, so
    // the ad loads right away if Wi-Fi is up.
    networkManager.registerNetworkCallback(request, networkCallback)
}
