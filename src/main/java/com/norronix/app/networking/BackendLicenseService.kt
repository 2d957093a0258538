/*
 * Queries and changes a device's license on a backend over HTTP. Each call runs blocking OkHttp
 * work on the IO dispatcher and builds its URL from the base address plus a versioned license
 * path. The status call parses JSON into a LicenseStatusResult and throws on any non-2xx code.
 * Activate and deactivate share one POST helper, which reports HTTP failures through a
 * LicenseActionResult instead of throwing.
 */
package com.norronix.app.networking

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BackendLicenseService(
    private val client: OkHttpClient = OkHttpClient(),
    private val apiBaseURL: String = apiBaseURL()
) : LicenseService {

    override suspend fun status(deviceID: String): LicenseStatusResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$apiBaseURL/v1/license/status/$deviceID")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("License status failed with HTTP ${response.code}")
            val body = JSONObject(response.body?.string().orEmpty())
            // optString returns an empty string for a missing key, so ifBlank turns an absent or
            // blank license key into null.
            LicenseStatusResult(
                hasLicense = body.optBoolean("has_license", false),
                licenseKey = body.optString("license_key").ifBlank { null },
                devicesCount = when {
                    // Three key names are tried in order and the first one present wins, so a body
                    // holding both devices_count and active_devices uses devices_count.
                    body.has("devices_count") -> body.optInt("devices_count")
                    body.has("device_count") -> body.optInt("device_count")
                    body.has("active_devices") -> body.optInt("active_devices")
                    else -> null
                }
            )
        }
    }

    override suspend fun activate(deviceID: String, licenseKey: String): LicenseActionResult =
        postLicenseAction("activate", deviceID, licenseKey, "License linked. NorroNix Pro is active on this device.")

    override suspend fun deactivate(deviceID: String, licenseKey: String): LicenseActionResult =
        postLicenseAction("deactivate", deviceID, licenseKey, "This device was unlinked.")

    private suspend fun postLicenseAction(
        action: String,
        deviceID: String,
        licenseKey: String,
        successFallback: String
    ): LicenseActionResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("device_id", deviceID)
            .put("license_key", licenseKey)
            .toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$apiBaseURL/v1/license/$action")
            .post(body)
            .build()

        // A body that fails to parse is swallowed, so an error page still produces a result.
        client.newCall(request).execute().use { response ->
            val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            // Success needs a 2xx code and no explicit false success flag, so a 2xx reply with no
            // flag or an unparseable body counts as success.
            val success = response.isSuccessful && payload?.optBoolean("success", true) != false
            // A nonblank server message always wins; otherwise an HTTP 500 on activate gives
            // "License activate failed with HTTP 500."
            val message = payload?.optString("message")?.takeIf { it.isNotBlank() }
                ?: if (success) successFallback else "License $action failed with HTTP ${response.code}."
            LicenseActionResult(success, message)
        }
    }
}
