/*
 * Application subclass that publishes itself as a global singleton when constructed. On create, it
 * initialises the request queue and Realm before any activity runs.
 */
package com.solmeza.microphone.base

import android.app.Application

import com.solmeza.ocrvision.request.RequestAPI

import io.realm.Realm

class MyApplication: Application() {

    companion object {
        lateinit var instance: MyApplication
    }

    init {
        instance = this
    }

    val requestAPI = RequestAPI()

    override fun onCreate() {
        super.onCreate()

        requestAPI.initRequestQueue(applicationContext)
        Realm.init(this)
    }
}
