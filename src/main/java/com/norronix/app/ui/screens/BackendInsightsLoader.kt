/*
 * Sends the provider's local EPG channel counts and source-kind flags to the backend insights
 * endpoint, then merges the reply into the controller's snapshot. The payload is built from
 * repository counts and provider fields, and the request runs on httpClient. A successful reply is
 * parsed field by field with defaults and replaces the EPG counts, the coverage, the capability
 * and the latest-job metrics. A 403 marks both backend metrics unavailable as PRO_REQUIRED, and
 * any other status marks them failed; neither case touches the EPG metrics.
 */
package com.norronix.app.ui.screens

import com.norronix.app.networking.apiBaseURL
import com.norronix.app.models.ProviderBackendCapability
import com.norronix.app.models.ProviderBackendInsights
import com.norronix.app.models.ProviderBackendJob
import com.norronix.app.models.ProviderEpgInsights
import com.norronix.app.models.ProviderInsightsSnapshot
import com.norronix.app.models.ProviderMetric
import com.norronix.app.models.ProviderMetricUnavailableReason
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp's execute() blocks the calling thread, so the caller's coroutine dispatcher decides where
 * the network wait happens.
 */
internal suspend fun ProviderInsightsController.fetchBackendInsights() {
    val backendProviderID = backendProviderID()

    // These local counts go only into the payload; the snapshot later takes its counts from the
    // backend reply.
    val totalChannels = repository.getChannelCount(provider.id)
    val mappedChannels = repository.getEpgMappedChannelCount(provider.id)
    // Lowercasing lets "XMLTV" or "Xtream" match the flag checks below, and any other kind sends
    // both EPG flags as false.
    val sourceKind = provider.sourceKind.lowercase()
    val payload = buildJsonObject {
        put("device_id", deviceId)
        put("source_kind", sourceKind)
        // The match ignores case, so endpoints starting with "HTTPS" also count.
        put("requires_user_agent", provider.endpoint.startsWith("http", ignoreCase = true))
        put("full_epg_supported", sourceKind == "xmltv")
        put("short_epg_supported", sourceKind == "xtream")
        put("epg_channels_total", totalChannels)
        // This caps the mapped count at the total, so 120 mapped with 100 total is sent as 100.
        put("epg_channels_with_data", mappedChannels.coerceAtMost(totalChannels))
    }

    val request = Request.Builder()
        .url("${apiBaseURL()}/v1/epg/providers/$backendProviderID/insights")
        .post(payload.toString().toRequestBody("application/json".toMediaType()))
        .build()

    httpClient.newCall(request).execute().use { response ->
        when {
            response.isSuccessful -> {
                val body = response.body?.string().orEmpty()
                // The parsed top level must be a JSON object for the jsonObject cast to succeed.
                val json = Json { ignoreUnknownKeys = true }.parseToJsonElement(body).jsonObject
                // A field that is missing or not a boolean falls back to a default: the user agent
                // is required, full EPG is unsupported and short EPG is supported.
                val requiresUserAgent = json["requires_user_agent"]?.jsonPrimitive?.booleanOrNull ?: true
                val fullEpgSupported = json["full_epg_supported"]?.jsonPrimitive?.booleanOrNull ?: false
                val shortEpgSupported = json["short_epg_supported"]?.jsonPrimitive?.booleanOrNull ?: true

                val capability = ProviderBackendCapability(
                    fullEpgSupported = fullEpgSupported,
                    shortEpgSupported = shortEpgSupported,
                    requiresUserAgent = requiresUserAgent
                )
                // Missing job fields become status "unknown" and zero counts, and lastError stays
                // null when absent.
                val latestJob = ProviderBackendJob(
                    status = json["latest_job_status"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                    processedCount = json["latest_job_channels_processed"]?.jsonPrimitive?.intOrNull ?: 0,
                    insertedCount = json["latest_job_programs_upserted"]?.jsonPrimitive?.intOrNull ?: 0,
                    failureCount = json["latest_job_failures"]?.jsonPrimitive?.intOrNull ?: 0,
                    lastError = json["latest_job_last_error"]?.jsonPrimitive?.contentOrNull
                )
                // Coverage is computed from these backend-reported counts, not from the local ones
                // sent in the payload.
                val withData = json["epg_channels_with_data"]?.jsonPrimitive?.intOrNull ?: 0
                val total = json["epg_channels_total"]?.jsonPrimitive?.intOrNull ?: 0
                // update reapplies the lambda if the state changed in the meantime, so only the
                // listed fields are replaced.
                _snapshot.update { snapshot ->
                    snapshot.copy(
                        epg = snapshot.epg.copy(
                            totalChannelCount = ProviderMetric.Available(total),
                            mappedChannelCount = ProviderMetric.Available(withData),
                            coveragePercent = if (total > 0) {
                                // For example, 45 channels with data out of 60 gives (45 / 60) ×
                                // 100 = 75.0.
                                ProviderMetric.Available((withData.toDouble() / total) * 100)
                            } else {
                                // A zero total reports 0.0 coverage instead of dividing by zero.
                                ProviderMetric.Available(0.0)
                            }
                        ),
                        backend = snapshot.backend.copy(
                            capability = ProviderMetric.Available(capability),
                            latestJob = ProviderMetric.Available(latestJob)
                        )
                    )
                }
            }

            // Only a 403 maps to PRO_REQUIRED, and the earlier EPG metrics stay as they were.
            response.code == 403 -> {
                _snapshot.update { snapshot ->
                    snapshot.copy(
                        backend = snapshot.backend.copy(
                            capability = ProviderMetric.Unavailable(
                                ProviderMetricUnavailableReason.PRO_REQUIRED
                            ),
                            latestJob = ProviderMetric.Unavailable(ProviderMetricUnavailableReason.PRO_REQUIRED)
                        )
                    )
                }
            }

            else -> {
                // Both metrics carry the same code, for example "HTTP_500" for a 500 status.
                _snapshot.update { snapshot ->
                    snapshot.copy(
                        backend = snapshot.backend.copy(
                            capability = ProviderMetric.Failed(
                                code = "HTTP_${response.code}",
                                message = "Backend fetch failed"
                            ),
                            latestJob = ProviderMetric.Failed(
                                code = "HTTP_${response.code}",
                                message = "Backend fetch failed"
                            )
                        )
                    )
                }
            }
        }
    }
}
