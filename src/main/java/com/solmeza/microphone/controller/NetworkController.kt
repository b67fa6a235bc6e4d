/*
 * Reports connectivity changes through a Boolean callback: onAvailable reports true, and onLost or
 * onUnavailable report false. The calls must go setup, then networkConnectedCallback, then
 * register, because register and unregister read lateinit fields that those methods assign.
 */
package com.solmeza.microphone.controller

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkController(val context: Context) {

    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    private lateinit var networkManager: ConnectivityManager


    fun setup(){
        networkManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    fun networkConnectedCallback(connectCallback: (Boolean) -> Unit){

      networkCallback =   object : ConnectivityManager.NetworkCallback(){
            override fun onLost(network: Network) {
                super.onLost(network)
                connectCallback(false)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                connectCallback(false)
            }

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                connectCallback(true)
            }
        }
    }

    fun register(){

        // A request with several transport types matches a network that uses any one of them, so
        // Wi-Fi, Ethernet or cellular each count as connected.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()


        networkManager.registerNetworkCallback(request, networkCallback)
    }



    fun unregister(){
        // The manager identifies callbacks by object, so this must follow register and use the
        // same callback instance.
        networkManager.unregisterNetworkCallback(networkCallback)
    }

}
