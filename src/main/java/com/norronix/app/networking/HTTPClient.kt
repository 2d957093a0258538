/*
 * Sends a GET request on the IO dispatcher and returns the whole body as bytes, throwing
 * IOException on a non-2xx status or a missing body.
 */
package com.norronix.app.networking

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class HTTPClient (private val client: OkHttpClient = OkHttpClient()) {

    suspend fun data(url: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            response.body?.bytes() ?: throw IOException("Empty body")
        }
    }
}
