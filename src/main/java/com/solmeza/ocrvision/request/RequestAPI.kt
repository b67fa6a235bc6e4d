package com.solmeza.ocrvision.request

import android.content.Context

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import com.solmeza.microphone.R
import com.solmeza.microphone.common.toGetParam

import org.json.JSONObject

/**
 * The server's answer, {"success":..,"result":..,"message":..}; a failed request gives success
 * false and the error's message.
 */
data class RequestResponse(val success: Boolean, val result: Any?, val message: String?)

/**
 * Client for the speech-to-text server. initRequestQueue must run before upload.
 */
class RequestAPI {

    private lateinit var context: Context
    private lateinit var requestQueue: RequestQueue

    fun initRequestQueue(context: Context) {
        this.context = context
        requestQueue = Volley.newRequestQueue(context)
    }

    /**
     * POSTs bytes as audio/mpeg to the type's path with params as the query string. Volley calls
     * callback back on the main thread.
     */
    fun upload(
        type: RequestAPIType,
        params: Map<String, Any?>,
        bytes: ByteArray,
        callback: (RequestResponse) -> Unit
    ) {
        val baseUrl = context.getString(R.string.speech_server_url)
        val url = baseUrl + type.path + "?" + params.toGetParam()
        requestQueue.add(UploadRequest(url, bytes, callback))
    }

    private class UploadRequest(
        url: String,
        private val bytes: ByteArray,
        private val callback: (RequestResponse) -> Unit
    ) : Request<RequestResponse>(
        Request.Method.POST,
        url,
        Response.ErrorListener { callback(it.toRequestResponse()) }
    ) {

        override fun getBody(): ByteArray = bytes

        override fun getBodyContentType(): String = "audio/mpeg"

        // No cache entry: the same URL with other audio must reach the server again.
        override fun parseNetworkResponse(response: NetworkResponse): Response<RequestResponse> =
            try {
                Response.success(response.toRequestResponse(), null)
            } catch (e: Exception) {
                Response.error(VolleyError(e.message, e))
            }

        override fun deliverResponse(response: RequestResponse) {
            callback(response)
        }
    }
}

/** Reads the body as the server's JSON answer; throws if it is not one. */
private fun NetworkResponse.toRequestResponse(): RequestResponse {
    val json = JSONObject(String(data, charset(HttpHeaderParser.parseCharset(headers, "UTF-8"))))
    return RequestResponse(
        json.optBoolean("success"),
        if (json.isNull("result")) null else json.get("result"),
        if (json.isNull("message")) null else json.getString("message")
    )
}

/** An HTTP error with a JSON body gives the body's message, any other error its own message. */
private fun VolleyError.toRequestResponse(): RequestResponse {
    val body = networkResponse?.let { runCatching { it.toRequestResponse() }.getOrNull() }
    return RequestResponse(false, body?.result, body?.message ?: message ?: toString())
}
