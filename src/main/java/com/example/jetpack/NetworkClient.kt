package com.example.jetpack

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Form POSTs to the chat server. The callback runs on the main thread with (true, body) on an
 * HTTP success, and false on an error status or a failed call.
 */
object NetworkClient {
    /**
     * The endpoint is appended as is, so baseUrl needs its trailing slash.
     */
    var baseUrl = ""
    /**
     * Public so tests can watch its dispatcher for running calls.
     */
    val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(endpoint: String, params: Map<String, String>, callback: (Boolean, String?) -> Unit) {
        val form = FormBody.Builder()
        params.forEach { (name, value) -> form.add(name, value) }
        val request = Request.Builder().url(baseUrl + endpoint).post(form.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback(false, null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read and closed on OkHttp's thread; the body is passed even with an error
                // status.
                val body = response.use { it.body?.string() }
                mainHandler.post { callback(response.isSuccessful, body) }
            }
        })
    }
}
