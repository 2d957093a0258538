package com.norronix.app.data

import com.norronix.app.data.entities.SettingsEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the "settings" object that pullSettingsFromCloud reads back. Failures are only logged, so
 * the caller never sees an exception.
 */
suspend fun DataRepository.pushSettingsToCloud(deviceID: String, settings: SettingsEntity) {
    withContext(Dispatchers.IO) {
        try {
            val payload = buildJsonObject {
                putJsonObject("settings") {
                    put("refresh_interval_minutes", settings.refreshIntervalMinutes)
                    put("diagnostics_enabled", settings.diagnosticsEnabled)
                    put("logo_cache_ttl_seconds", settings.logoCacheTTLSeconds)
                    put("epg_cache_ttl_seconds", settings.epgCacheTTLSeconds)
                    // Null fields are left out, not sent as null. A later pull then keeps the
                    // receiving device's own value, because missing keys fall back to local.
                    settings.epgAutoUpdateIntervalDays?.let { put("epg_auto_update_interval_days", it) }
                    settings.channelSelectionBehaviorRaw?.let { put("channel_selection_behavior", it) }
                    put("auto_external_player_fallback", settings.autoExternalPlayerFallback)
                    settings.externalPlayerPath?.let { put("external_player_path", it) }
                    put("auto_external_player_fallback_failure_threshold", settings.autoExternalPlayerFallbackFailureThreshold)
                    put(
                        "auto_external_player_fallback_only_for_likely_incompatible_streams",
                        settings.autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams,
                    )
                    put("external_player_path_rules_raw", settings.externalPlayerPathRulesRaw)
                    put("reachability_preflight_enabled", settings.reachabilityPreflightEnabled)
                    settings.proxyURLString?.let { put("proxy_url_string", it) }
                    put("custom_http_headers_raw", settings.customHTTPHeadersRaw)
                }
            }
            val request = Request.Builder()
                .url("https://sync.example/api/v1/sync/settings/$deviceID")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // A failed push is not retried, and the local settings stay as they are.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    android.util.Log.i("AkiSettingsSync", "settings_push_succeeded")
                } else {
                    android.util.Log.w("AkiSettingsSync", "settings_push_failed code=${response.code}")
                }
            }
        } catch (t: Exception) {
            android.util.Log.e("AkiSettingsSync", "settings_push_exception message=${t.message}")
        }
    }
}
