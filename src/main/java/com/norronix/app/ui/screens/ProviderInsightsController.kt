/*
 * Builds and keeps up to date a ProviderInsightsSnapshot for one provider, exposed as a StateFlow
 * next to an action-result message and a busy flag. Construction starts three coroutines on the
 * supplied scope. One loads local catalogue, EPG and refresh-event data from the repository, one
 * loads backend insights, and one probes the connection. Each writes its own section of the
 * snapshot through update, so the sections merge rather than overwrite one another. View actions
 * build a message from the current snapshot at once, while refresh actions go through
 * runRefreshAction, which stores a refresh event and then reloads the local and backend sections.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.ProviderRefreshEventEntity
import com.norronix.app.models.ProviderAuthorization
import com.norronix.app.models.ProviderCategoryCount
import com.norronix.app.models.ProviderConnectionUsage
import com.norronix.app.models.ProviderInsightsSnapshot
import com.norronix.app.models.ProviderMetric
import com.norronix.app.models.ProviderMetricUnavailableReason
import com.norronix.app.models.ProviderReachability
import com.norronix.app.models.ProviderRefreshEvent
import com.norronix.app.models.ProviderSource
import com.norronix.app.networking.XtreamCatalogService

import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every coroutine runs in the caller's scope, so cancelling that scope stops pending loads and
 * actions; the controller itself never cancels anything.
 */
class ProviderInsightsController(
    internal val provider: ProviderEntity,
    internal val repository: DataRepository,
    internal val deviceId: String,
    private val scope: CoroutineScope
) {
    /**
     * Starts from ProviderInsightsSnapshot.fromProvider and is internal rather than private, so
     * other code in the module can write sections of it; the public view is read-only.
     */
    internal val _snapshot = MutableStateFlow(ProviderInsightsSnapshot.fromProvider(provider))
    val snapshot: StateFlow<ProviderInsightsSnapshot> = _snapshot.asStateFlow()

    /**
     * Holds the latest action result to show; null means there is none, and dismissActionDetail
     * sets it back to null.
     */
    private val _actionDetail = MutableStateFlow<ProviderInsightsActionDetail?>(null)
    val actionDetail: StateFlow<ProviderInsightsActionDetail?> = _actionDetail.asStateFlow()

    /**
     * True while runRefreshAction or clearCache is working; a request started meanwhile returns
     * without doing anything, so it is dropped rather than queued.
     */
    private val _actionInProgress = MutableStateFlow(false)
    val actionInProgress: StateFlow<Boolean> = _actionInProgress.asStateFlow()

    /**
     * These clients are kept for module code; the non-Xtream connection check below builds its own
     * OkHttpClient with 5-second timeouts instead of using httpClient.
     */
    internal val xtreamService = XtreamCatalogService()
    internal val httpClient = OkHttpClient()

    /**
     * The three loads are launched, not awaited, so construction returns at once and the snapshot
     * fills in as each one finishes; the order in which they finish depends on the scope's
     * dispatcher.
     */
    init {
        loadLocalMetrics()
        loadBackendInsights()
        retryConnection()
    }

    // Local metrics: counts and refresh events
    private fun loadLocalMetrics() {
        scope.launch {
            val c = repository.getChannelCount(provider.id)
            val m = repository.getMovieCount(provider.id)
            val s = repository.getSeriesCount(provider.id)
            val epg = repository.getEpgMappedChannelCount(provider.id)
            // Percentage of channels with a guide mapping: 150 mapped channels out of 200 gives
            // 75.0, and with no channels the value is 0.0 instead of a division by zero.
            val cov = if (c > 0) (epg.toDouble() / c) * 100.0 else 0.0
            val cats = repository.getCategoryDistribution(provider.id).map {
                // A null category name is shown as Unknown, so every entry has a label.
                ProviderCategoryCount(it.categoryId, it.categoryName ?: "Unknown", it.count)
            }

            // update applies the copy atomically to the latest value, so sections written at the
            // same time by the backend or connection loads are kept; the epg copy passes channel
            // count, mapped count and coverage by position, so they must match the order of that
            // type's first three parameters.
            _snapshot.update {
                it.copy(
                    catalogue = it.catalogue.copy(
                        channelCount = ProviderMetric.Available(c),
                        movieCount = ProviderMetric.Available(m),
                        seriesCount = ProviderMetric.Available(s),
                        categories = ProviderMetric.Available(cats)
                    ),
                    epg = it.epg.copy(
                        ProviderMetric.Available(c),
                        ProviderMetric.Available(epg),
                        ProviderMetric.Available(cov)
                    )
                )
            }

            // Fetch recent refresh events
            val eventsFlow = repository.getRecentRefreshEvents(provider.id)
            // firstOrNull takes only the first emission and stops collecting, so this is a
            // one-time read that later repository changes do not update; a flow that ends without
            // emitting yields an empty list.
            val eventsList = eventsFlow.firstOrNull() ?: emptyList()
            // The first element is treated as the latest event, which relies on the repository
            // listing the newest events first.
            val latest = eventsList.firstOrNull()
            _snapshot.update {
                it.copy(
                    refresh = it.refresh.copy(
                        latestEvent = if (latest != null) {
                            ProviderMetric.Available(
                                ProviderRefreshEvent(
                                    operation = latest.operationType,
                                    startedAtEpochMillis = latest.startedAtEpochMillis,
                                    completedAtEpochMillis = latest.completedAtEpochMillis,
                                    durationMillis = latest.durationMillis,
                                    succeeded = latest.succeeded,
                                    errorMessage = latest.errorMessage
                                )
                            )
                        } else {
                            // With no recorded events the latest event is NOT_MEASURED, while
                            // recentEvents is still Available as an empty list.
                            ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_MEASURED)
                        },
                        recentEvents = ProviderMetric.Available(
                            eventsList.map { e ->
                                ProviderRefreshEvent(
                                    operation = e.operationType,
                                    startedAtEpochMillis = e.startedAtEpochMillis,
                                    completedAtEpochMillis = e.completedAtEpochMillis,
                                    durationMillis = e.durationMillis,
                                    succeeded = e.succeeded,
                                    errorMessage = e.errorMessage
                                )
                            }
                        )
                    )
                )
            }
        }
    }

    // Backend insights
    private fun loadBackendInsights() {
        scope.launch {
            // Both backend metrics show Loading before the request, so a reload started by
            // runRefreshAction visibly restarts.
            _snapshot.update {
                it.copy(
                    backend = it.backend.copy(
                        capability = ProviderMetric.Loading,
                        latestJob = ProviderMetric.Loading
                    )
                )
            }
            try {
                withContext(Dispatchers.IO) {
                    // fetchBackendInsights runs on the IO dispatcher; any Exception it throws
                    // marks both backend metrics Failed with code ERR and the exception message.
                    fetchBackendInsights()
                }
            } catch (e: Exception) {
                _snapshot.update {
                    it.copy(
                        backend = it.backend.copy(
                            capability = ProviderMetric.Failed("ERR", e.message ?: "Unknown error"),
                            latestJob = ProviderMetric.Failed("ERR", e.message ?: "Unknown error")
                        )
                    )
                }
            }
        }
    }

    // Connection check
    fun retryConnection() {
        // Each call resets all four connection metrics to Loading and then probes again; calls are
        // not deduplicated, so repeated retries run side by side.
        scope.launch {
            _snapshot.update {
                it.copy(
                    connection = it.connection.copy(
                        reachability = ProviderMetric.Loading,
                        latencyMillis = ProviderMetric.Loading,
                        authorization = ProviderMetric.Loading,
                        connectionUsage = ProviderMetric.Loading
                    )
                )
            }

            val sourceKind = provider.sourceKind.lowercase()
            // Any kind other than xtream, compared after lowercasing, takes the HEAD-request path,
            // including m3u, xmltv and unknown kinds.
            if (sourceKind != "xtream") {
                // For m3u/xmltv: send a HEAD request to the endpoint URL directly
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                val start = System.currentTimeMillis()
                try {
                    // The response is closed right away inside apply; its status code stays
                    // readable afterwards, and no body is needed.
                    val resp = withContext(Dispatchers.IO) { client.newCall(Request.Builder().head().url(provider.endpoint).build()).execute().apply { close() } }
                    val latency = System.currentTimeMillis() - start
                    // A non-2xx status such as 404 counts as UNREACHABLE and stores latency as
                    // Failed with code HTTP_404 and message HTTP 404; authorization is reported as
                    // NOT_REQUIRED for these sources.
                    val reach = if (resp.isSuccessful) ProviderReachability.REACHABLE else ProviderReachability.UNREACHABLE
                    val latencyMetric = if (resp.isSuccessful) ProviderMetric.Available(latency) else ProviderMetric.Failed("HTTP_${resp.code}", "HTTP ${resp.code}")
                    _snapshot.update {
                        it.copy(
                            connection = it.connection.copy(
                                reachability = ProviderMetric.Available(reach),
                                latencyMillis = latencyMetric,
                                authorization = ProviderMetric.Available(ProviderAuthorization.NOT_REQUIRED),
                                connectionUsage = ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_SUPPORTED)
                            )
                        )
                    }
                } catch (e: Exception) {
                    // A timeout after 5 seconds, a network failure or an endpoint that
                    // Request.Builder rejects lands here and marks the source UNREACHABLE.
                    _snapshot.update {
                        it.copy(
                            connection = it.connection.copy(
                                reachability = ProviderMetric.Available(ProviderReachability.UNREACHABLE),
                                latencyMillis = ProviderMetric.Failed("ERR", e.message ?: "Network error"),
                                authorization = ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_SUPPORTED),
                                connectionUsage = ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_SUPPORTED)
                            )
                        )
                    }
                }
            } else {
                // Xtream path
                val username = provider.username ?: ""
                // A missing username or stored password becomes an empty string, so the probe
                // still runs.
                val password = repository.storedPassword(provider.id) ?: ""
                val source = ProviderSource.Xtream(
                    baseURL = provider.endpoint,
                    username = username,
                    password = password
                )
                val start = System.currentTimeMillis()
                val result = withContext(Dispatchers.IO) {
                    probeXtreamSource(source)
                }
                val latency = System.currentTimeMillis() - start

                // Log refresh operation locally
                val wasSuccess = result.reachability == ProviderReachability.REACHABLE && (result.authStatus?.isAuthorized ?: true)
                val eventEntity = ProviderRefreshEventEntity(
                    providerId = provider.id,
                    operationType = "CONNECTION_CHECK",
                    startedAtEpochMillis = start,
                    completedAtEpochMillis = System.currentTimeMillis(),
                    durationMillis = latency,
                    succeeded = wasSuccess,
                    errorMessage = result.errorMessage
                )
                // The CONNECTION_CHECK event is stored before loadLocalMetrics reloads, so it
                // appears in history and issues.
                repository.insertRefreshEvent(eventEntity)
                loadLocalMetrics()

                _snapshot.update {
                    val auth = result.authStatus
                    // Usage is shown only when both active and max connections are present, for
                    // example 1 of 2; otherwise it is NOT_MEASURED.
                    val connectionUsage = if (auth?.activeConnections != null && auth.maxConnections != null) {
                        ProviderMetric.Available(ProviderConnectionUsage(auth.activeConnections, auth.maxConnections))
                    } else {
                        ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_MEASURED)
                    }
                    it.copy(
                        connection = it.connection.copy(
                            reachability = ProviderMetric.Available(result.reachability),
                            latencyMillis = ProviderMetric.Available(result.latencyMillis),
                            authorization = if (auth != null) {
                                if (auth.isAuthorized) ProviderMetric.Available(ProviderAuthorization.AUTHORIZED)
                                else ProviderMetric.Available(ProviderAuthorization.UNAUTHORIZED)
                            } else ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_MEASURED),
                            connectionUsage = connectionUsage,
                            accountExpirationEpochSeconds = if (auth?.expiryDateEpoch != null) {
                                // Only the Xtream path sets accountExpirationEpochSeconds; the
                                // HEAD path and the Loading reset leave whatever value it already
                                // had.
                                ProviderMetric.Available(auth.expiryDateEpoch)
                            } else ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_MEASURED)
                        )
                    )
                }

                // Launches a further independent local reload after the connection section is
                // written.
                loadLocalMetrics()
            }
        }
    }

    // Local refresh actions
    fun refreshCatalogue() {
        // XMLTV sources get an explanation instead of a refresh; nothing is logged and the busy
        // flag is untouched.
        if (provider.sourceKind.equals("xmltv", ignoreCase = true)) {
            _actionDetail.value = ProviderInsightsActionDetail(
                title = "Catalogue not available",
                message = "XMLTV sources contain guide data, not channels, movies, or series. Refresh EPG for this source instead."
            )
            return
        }
        runRefreshAction("CATALOG_REFRESH", "Catalogue refreshed") {
            // A non-null result from refreshProvider counts as success.
            repository.refreshProvider(provider) != null
        }
    }

    fun refreshEpg() {
        if (provider.sourceKind.equals("m3u", ignoreCase = true)) {
            _actionDetail.value = ProviderInsightsActionDetail(
                title = "EPG source required",
                message = "M3U playlists do not include a full guide. Add an XMLTV source or use an Xtream provider with EPG support."
            )
            return
        }
        runRefreshAction("EPG_REFRESH", "EPG refreshed") {
            // Results of zero or more count as success, so a refresh that finds nothing still
            // succeeds, while negative values fail.
            repository.refreshEPG(provider) >= 0
        }
    }

    fun viewRawDetails() {
        // Reads the snapshot once, so metrics that are still loading appear as Loading in the
        // text.
        val current = _snapshot.value
        _actionDetail.value = ProviderInsightsActionDetail(
            title = "Provider details",
            message = buildString {
                appendLine("Name: ${provider.name}")
                appendLine("Type: ${provider.sourceKind.uppercase()}")
                appendLine("Endpoint: ${provider.endpoint}")
                appendLine("Provider ID: ${provider.id}")
                // A null lastRefreshedAt is shown as Never.
                appendLine("Last refreshed: ${provider.lastRefreshedAt?.let(::formatTimestamp) ?: "Never"}")
                appendLine("Channels: ${metricText(current.catalogue.channelCount)}")
                appendLine("Movies: ${metricText(current.catalogue.movieCount)}")
                appendLine("Series: ${metricText(current.catalogue.seriesCount)}")
                // The last line uses append rather than appendLine, so the message has no trailing
                // newline; coverage prints as the Double's toString, for example 75.0.
                append("EPG coverage: ${metricText(current.epg.coveragePercent)}")
            }
        )
    }

    fun resyncCategories() {
        if (provider.sourceKind.equals("xmltv", ignoreCase = true)) {
            _actionDetail.value = ProviderInsightsActionDetail(
                title = "Categories not available",
                message = "XMLTV sources provide programme guide data and do not own catalogue categories."
            )
            return
        }
        runRefreshAction("CATEGORY_RESYNC", "Categories re-synced") {
            // Uses the same refreshProvider call as refreshCatalogue but records the operation as
            // CATEGORY_RESYNC.
            repository.refreshProvider(provider) != null
        }
    }

    fun clearCache() {
        scope.launch {
            // Uses the same busy check as runRefreshAction, so clearing cannot overlap a refresh;
            // unlike a refresh, it records no refresh event.
            if (_actionInProgress.value) return@launch
            _actionInProgress.value = true
            try {
                repository.clearProviderCache(provider.id)
                // Reloads so the counts reflect the emptied cache.
                loadLocalMetrics()
                _actionDetail.value = ProviderInsightsActionDetail(
                    title = "Cache cleared",
                    message = "Cached channels, movies, series, categories, and guide data were removed for ${provider.name}."
                )
            } catch (error: Exception) {
                _actionDetail.value = ProviderInsightsActionDetail(
                    title = "Cache could not be cleared",
                    message = error.message ?: "Unknown error"
                )
            } finally {
                // Reset in finally so a failed clear does not leave later actions blocked.
                _actionInProgress.value = false
            }
        }
    }

    fun viewHistory() {
        // Uses the events from the last local load; if recentEvents is not Available, the list is
        // empty.
        val events = (_snapshot.value.refresh.recentEvents as? ProviderMetric.Available)?.value
            .orEmpty()
        val detail = if (events.isEmpty()) {
            "No provider operations have been recorded yet."
        } else {
            // Lists at most 20 entries separated by blank lines. Each entry reads like
            // CATALOG_REFRESH · Succeeded, then the formatted start time and the duration in ms,
            // then the error message on its own line when present.
            events.take(20).joinToString(separator = "\n\n") { event ->
                val status = if (event.succeeded) "Succeeded" else "Failed"
                "${event.operation} · $status\n" +
                    "${formatTimestamp(event.startedAtEpochMillis)} · ${event.durationMillis} ms" +
                    event.errorMessage?.let { "\n$it" }.orEmpty()
            }
        }
        _actionDetail.value = ProviderInsightsActionDetail("Provider history", detail)
    }

    fun viewIssues() {
        // Failures are filtered before take(20), so up to 20 failed operations are listed even
        // when successes are more recent.
        val issues = (_snapshot.value.refresh.recentEvents as? ProviderMetric.Available)?.value
            .orEmpty()
            .filterNot { it.succeeded }
        val detail = if (issues.isEmpty()) {
            "No recorded provider issues."
        } else {
            // A failure without a message gets a fixed fallback line.
            issues.take(20).joinToString(separator = "\n\n") { issue ->
                "${issue.operation} · ${formatTimestamp(issue.startedAtEpochMillis)}\n" +
                    (issue.errorMessage ?: "Operation failed without an error message.")
            }
        }
        _actionDetail.value = ProviderInsightsActionDetail("Provider issues", detail)
    }

    fun dismissActionDetail() {
        _actionDetail.value = null
    }

    /**
     * Shared runner for logged actions. It skips when another action is busy, times the action and
     * stores a refresh event with the outcome. It then reloads local and backend data and posts a
     * result message.
     */
    private fun runRefreshAction(
        operation: String,
        successTitle: String,
        action: suspend () -> Boolean
    ) {
        scope.launch {
            if (_actionInProgress.value) return@launch
            _actionInProgress.value = true
            try {
                val start = System.currentTimeMillis()
                var error: String? = null
                // The inner try turns an exception from the action into a false result carrying
                // its message, so the event is still recorded; a false return gets a generic
                // message such as EPG_REFRESH did not return usable data.
                val succeeded = try {
                    action().also { result ->
                        if (!result) error = "$operation did not return usable data."
                    }
                } catch (throwable: Exception) {
                    error = throwable.message ?: "Unknown error"
                    false
                }
                // Duration is wall-clock time: a start of 1000 and completion at 3500 give 2500
                // ms.
                val completed = System.currentTimeMillis()
                repository.insertRefreshEvent(
                    ProviderRefreshEventEntity(
                        providerId = provider.id,
                        operationType = operation,
                        startedAtEpochMillis = start,
                        completedAtEpochMillis = completed,
                        durationMillis = completed - start,
                        succeeded = succeeded,
                        errorMessage = error
                    )
                )
                // Both reloads are launched, not awaited, so the result message is set before the
                // refreshed metrics arrive.
                loadLocalMetrics()
                loadBackendInsights()
                // On failure the title gets a failed suffix, as in Catalogue refreshed failed, and
                // the message is the recorded error.
                _actionDetail.value = ProviderInsightsActionDetail(
                    title = if (succeeded) successTitle else "$successTitle failed",
                    message = if (succeeded) {
                        "${provider.name} was updated successfully."
                    } else {
                        error ?: ""
                    }
                )
            } finally {
                // The outer finally clears the busy flag even if storing the event throws.
                _actionInProgress.value = false
            }
        }
    }

    // Helper: stable provider key, SHA-256 hex of source kind, endpoint and username
    internal fun backendProviderID(): String {
        // Kind and username are trimmed and lowercased but the endpoint is only trimmed, so
        // providers differing only in username case share an ID while endpoint case still changes
        // it.
        val sourceKind = provider.sourceKind.lowercase()
        val endpoint = provider.endpoint.trim()
        val username = (provider.username ?: "").trim().lowercase()
        // Fields are joined with a vertical bar before hashing, for example xtream, then the
        // trimmed endpoint, then bob.
        val key = "$sourceKind|$endpoint|$username"
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character ID;
        // %02x keeps leading zeros.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Format epoch milliseconds to readable date string
    private fun formatTimestamp(epochMs: Long): String {
        // Uses the device's default locale and time zone, with a medium date style and a short
        // time style.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMs))
    }

    // Metric text helper
    private fun <T> metricText(metric: ProviderMetric<T>): String = when (metric) {
        is ProviderMetric.Available -> metric.value.toString()
        // Loading is matched by equality rather than by is; the when has no else branch, so adding
        // a ProviderMetric subtype needs a new branch here.
        ProviderMetric.Loading -> "Loading"
        is ProviderMetric.Unavailable -> metric.reason.displayText
        is ProviderMetric.Failed -> metric.message
    }
}
