package com.norronix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Overlays remote settings on the stored row. Every failure is logged and swallowed, so the caller
 * never sees an exception and local settings stay unchanged.
 */
suspend fun DataRepository.pullSettingsFromCloud(deviceID: String) {
    withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://sync.example/api/v1/sync/settings/$deviceID")
                .get()
                .build()
            // use closes the response on every path, including the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    android.util.Log.w("AkiSettingsSync", "settings_pull_failed code=${response.code}")
                    return@use
                }
                // A missing body becomes an empty string, which fails to parse and ends in the
                // catch below.
                val body = response.body?.string().orEmpty()
                val payload = Json.parseToJsonElement(body).jsonObject
                // If "settings" is absent or not an object, nothing is written.
                val remoteObj = payload["settings"] as? JsonObject ?: return@use
                // With no local row there is nothing to merge into, so remote values are not
                // stored.
                val current = dao.getSettings().first() ?: return@use
                // Keys missing from the remote payload keep the local value.
                val merged = current.copy(
                    refreshIntervalMinutes = remoteObj["refresh_interval_minutes"]?.jsonPrimitive?.intOrNull
                        ?: current.refreshIntervalMinutes,
                    diagnosticsEnabled = remoteObj["diagnostics_enabled"]?.jsonPrimitive?.booleanOrNull
                        ?: current.diagnosticsEnabled,
                    logoCacheTTLSeconds = remoteObj["logo_cache_ttl_seconds"]?.jsonPrimitive?.doubleOrNull
                        ?: current.logoCacheTTLSeconds,
                    epgCacheTTLSeconds = remoteObj["epg_cache_ttl_seconds"]?.jsonPrimitive?.doubleOrNull
                        ?: current.epgCacheTTLSeconds,
                    epgAutoUpdateIntervalDays = remoteObj["epg_auto_update_interval_days"]?.jsonPrimitive?.intOrNull
                        ?: current.epgAutoUpdateIntervalDays,
                    channelSelectionBehaviorRaw = remoteObj.string("channel_selection_behavior") ?: current.channelSelectionBehaviorRaw,
                    autoExternalPlayerFallback = remoteObj["auto_external_player_fallback"]?.jsonPrimitive?.booleanOrNull
                        ?: current.autoExternalPlayerFallback,
                    externalPlayerPath = remoteObj.string("external_player_path") ?: current.externalPlayerPath,
                    autoExternalPlayerFallbackFailureThreshold = remoteObj["auto_external_player_fallback_failure_threshold"]
                        ?.jsonPrimitive?.intOrNull
                        ?: current.autoExternalPlayerFallbackFailureThreshold,
                    autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams = remoteObj[
                        "auto_external_player_fallback_only_for_likely_incompatible_streams"
                    ]?.jsonPrimitive?.booleanOrNull ?: current.autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams,
                    externalPlayerPathRulesRaw = remoteObj.string("external_player_path_rules_raw")
                        ?: current.externalPlayerPathRulesRaw,
                    reachabilityPreflightEnabled = remoteObj["reachability_preflight_enabled"]?.jsonPrimitive?.booleanOrNull
                        ?: current.reachabilityPreflightEnabled,
                    proxyURLString = remoteObj.string("proxy_url_string") ?: current.proxyURLString,
                    customHTTPHeadersRaw = remoteObj.string("custom_http_headers_raw") ?: current.customHTTPHeadersRaw,
                )
                // This writes every field, including the ones kept from the local row.
                dao.insertSettings(merged)
                android.util.Log.i("AkiSettingsSync", "settings_pull_succeeded")
            }
        } catch (t: Exception) {
            android.util.Log.e("AkiSettingsSync", "settings_pull_exception message=${t.message}")
        }
    }
}

/**
 * A JSON null gives null here and keeps the local value, so remote nulls never clear a field. An
 * object or array value makes jsonPrimitive throw and aborts the whole pull.
 */
private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
