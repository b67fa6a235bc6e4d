/*
 * Global shortcuts to the application singleton and its request API, valid only after
 * MyApplication has been constructed.
 */
package com.solmeza.microphone.common

import com.solmeza.microphone.base.MyApplication

val kApplication = MyApplication.instance
val kRequestAPI = kApplication.requestAPI
