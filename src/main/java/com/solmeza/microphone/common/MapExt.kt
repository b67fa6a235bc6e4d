/*
 * Joins map entries as key=value pairs separated by &, without URL-encoding, so {a=1, b=null}
 * gives "a=1&b=null".
 */
package com.solmeza.microphone.common

import java.util.ArrayList

fun Map<String, Any?>.toGetParam(): String {
    val param = ArrayList<String>()
    for ((key , value) in this) {
        param.add("$key=$value")
    }
    return param.joinToString("&")
}
