/*
 * Does the network and parsing work behind the repository's provider members, using the
 * repository's http client, DAO, services and credential store through with(repo). The source kind
 * picks the path. Xtream uses player_api URLs from buildXtreamApiUrl, m3u reads a local file or
 * URL, and stalker goes through StalkerPortalService with a per-call DNS resolver. xmltv only
 * stores guide data. Most functions catch failures, log them and return a fallback (null, -1, an
 * empty list or their input); checkProviderConnectionStatusWork lets network errors through.
 * Settings sync posts to and reads from the same per-device path.
 */
package com.norronix.app.data

import com.norronix.app.networking.apiBaseURL
import android.net.Uri
import android.util.Log
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.domain.CrossPlatformParityPolicy
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService
import com.norronix.app.networking.XtreamAuthStatus
import com.norronix.app.networking.XtreamResponseDecoder
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The network and parsing work behind DataRepository's provider, EPG, playback and settings-sync
 * members. Each function takes the repository it works for and runs on the caller's dispatcher.
 */
internal object AkiDataMedia {
    /**
     * Builds the "settings" object that pullSettingsFromCloud reads back. Failures are only logged, so
     * the caller never sees an exception. Returns the HTTP status code, or -1 when no reply came.
     */
    suspend fun pushSettingsToCloudWork(deviceID: String, repo: DataRepository, settings: SettingsEntity): Int = with(repo) {
        // The blocking OkHttp call runs on IO regardless of the caller's dispatcher.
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
                // The same per-device path that pullSettingsFromCloudWork reads with GET.
                val request = Request.Builder()
                    .url("${apiBaseURL()}/v1/sync/settings/$deviceID")
                    .post(payload.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // A failed push is not retried, and the local settings stay as they are.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        android.util.Log.i("AkiSettingsSync", "settings_push_succeeded")
                    } else {
                        android.util.Log.w("AkiSettingsSync", "settings_push_failed code=${response.code}")
                    }
                    // Returned for success and failure alike, so the caller can tell them apart by
                    // the code.
                    response.code
                }
            } catch (t: Exception) {
                android.util.Log.e("AkiSettingsSync", "settings_push_exception message=${t.message}")
                -1
            }
        }
    }

    /**
     * Overlays remote settings on the stored row and returns the merged row. Every failure is logged
     * and swallowed, so the caller never sees an exception, gets null, and local settings stay
     * unchanged.
     */
    suspend fun pullSettingsFromCloudWork(deviceID: String, repo: DataRepository): SettingsEntity? = with(repo) {
        // Runs the blocking call and the DAO read on IO.
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${apiBaseURL()}/v1/sync/settings/$deviceID")
                    .get()
                    .build()
                // use closes the response on every path, including the early returns.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        android.util.Log.w("AkiSettingsSync", "settings_pull_failed code=${response.code}")
                        return@use null
                    }
                    // A missing body becomes an empty string, which fails to parse and ends in the
                    // catch below.
                    val body = response.body?.string().orEmpty()
                    // A body that is not a JSON object throws here and ends in the catch,
                    // returning null.
                    val payload = Json.parseToJsonElement(body).jsonObject
                    // If "settings" is absent or not an object, nothing is written.
                    val remoteObj = payload["settings"] as? JsonObject ?: return@use null
                    // With no local row there is nothing to merge into, so remote values are not
                    // stored.
                    val current = dao.getSettings().first() ?: return@use null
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
                    // Logged only after the insert, so this line means the merged row was stored.
                    android.util.Log.i("AkiSettingsSync", "settings_pull_succeeded")
                    merged
                }
            } catch (t: Exception) {
                android.util.Log.e("AkiSettingsSync", "settings_pull_exception message=${t.message}")
                null
            }
        }
    }

    /**
     * A JSON null gives null here and keeps the local value, so remote nulls never clear a field. An
     * object or array value makes jsonPrimitive throw and aborts the whole pull.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Returns null on any failure, and the cache and refresh time are then left as they were; only a
     * complete snapshot reaches the save below.
     */
    suspend fun doRefreshProviderWork(
        provider: ProviderEntity,
        repo: DataRepository
    ): CatalogSnapshot? = with(repo) { try {
        // Matching is case-insensitive; unknown kinds fall to null.
        val snapshot = when (provider.sourceKind.lowercase()) {
            "xtream" -> {
                var baseUrl = provider.endpoint.trim()
                if (!baseUrl.startsWith("http")) baseUrl = "http://$baseUrl"
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.removeSuffix("/")

                // An empty string stands in for a missing password in the stream URLs.
                val password = passwordFor(provider).orEmpty()
                // The bare URL, with no action, is the login call.
                val loginUrl = buildXtreamApiUrl(provider)
                    ?: throw IOException("Xtream credentials or endpoint are invalid")
                // Stream URLs use the same username as the API calls (usernameHint first).
                val username = loginUrl.queryParameter("username").orEmpty()

                // Validate the account before requesting the catalogue endpoints;
                // a failed login stops the refresh.
                val loginSucceeded = try {
                    // A 2xx reply alone is not enough; the decoded status must also be authorised.
                    httpClient.newCall(Request.Builder().url(loginUrl).build()).execute()
                        .use { response ->
                            response.isSuccessful &&
                                XtreamResponseDecoder.decodeAuthStatus(
                                    response.body?.bytes() ?: ByteArray(0)
                                ).isAuthorized
                        }
                } catch (_: Exception) {
                    // Network errors and unreadable replies count as a failed login.
                    false
                }
                if (!loginSucceeded) {
                    Log.w("AkiData", "Xtream Auth failed for ${provider.name}")
                    throw IOException("Xtream authentication failed for ${provider.name}")
                }

                // A null from any of these throws at !!, and the outer catch then returns null for
                // the whole refresh.
                val liveCategoriesUrl =
                    buildXtreamApiUrl(provider, "get_live_categories")!!
                val vodCategoriesUrl =
                    buildXtreamApiUrl(provider, "get_vod_categories")!!
                val seriesCategoriesUrl =
                    buildXtreamApiUrl(provider, "get_series_categories")!!
                val liveUrl = buildXtreamApiUrl(provider, "get_live_streams")!!
                val vodUrl = buildXtreamApiUrl(provider, "get_vod_streams")!!
                val seriesStreamsUrl = buildXtreamApiUrl(provider, "get_series")!!

                // Filled from all three category endpoints in order: live, VOD, series.
                val allCategories = mutableListOf<ChannelGroup>()

                // A non-2xx reply is skipped just like a thrown error, leaving the list as it was.
                suspend fun addCategoryResponse(url: HttpUrl) {
                    try {
                        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (response.isSuccessful) {
                                allCategories += xtreamService.parseCategories(body, provider.id)
                            }
                        }
                    } catch (_: Exception) {
                        // Fallback to empty on category errors; streams will still parse.
                    }
                }

                // This order decides which group survives distinctBy when ids repeat.
                addCategoryResponse(liveCategoriesUrl)
                addCategoryResponse(vodCategoriesUrl)
                addCategoryResponse(seriesCategoriesUrl)
                // Tracks a 2xx reply; a successful but empty list still counts as success.
                var liveRefreshSucceeded = false
                val channels = try {
                    httpClient.newCall(Request.Builder().url(liveUrl).build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (response.isSuccessful) {
                            liveRefreshSucceeded = true
                            xtreamService.parseChannels(
                                body,
                                baseUrl,
                                username,
                                password,
                                provider.id
                            )
                        } else {
                            emptyList()
                        }
                    }
                } catch (_: Exception) {
                    emptyList()
                }

                // Same pattern as live: a 2xx reply sets the flag, anything else gives an empty
                // list.
                var movieRefreshSucceeded = false
                val movies = try {
                    httpClient.newCall(Request.Builder().url(vodUrl).build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (response.isSuccessful) {
                            movieRefreshSucceeded = true
                            xtreamService.parseMovies(
                                body,
                                baseUrl,
                                username,
                                password,
                                provider.id
                            )
                        } else {
                            emptyList()
                        }
                    }
                } catch (_: Exception) {
                    emptyList()
                }

                // Series entries are parsed from the reply alone, without base URL or credentials.
                var seriesRefreshSucceeded = false
                val seriesList = try {
                    httpClient.newCall(Request.Builder().url(seriesStreamsUrl).build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (response.isSuccessful) {
                            seriesRefreshSucceeded = true
                            xtreamService.parseSeries(body, provider.id)
                        } else {
                            emptyList()
                        }
                    }
                } catch (_: Exception) {
                    emptyList()
                }

                // Category failures are tolerated, but all three stream lists must succeed; throwing
                // here skips the cache save, so a partial refresh never overwrites a good catalogue.
                if (!liveRefreshSucceeded || !movieRefreshSucceeded || !seriesRefreshSucceeded) {
                    Log.w(
                        "AkiData",
                        "Xtream catalogue refresh incomplete provider=${provider.id} " +
                            "live=$liveRefreshSucceeded movies=$movieRefreshSucceeded " +
                            "series=$seriesRefreshSucceeded; preserving prior cache"
                    )
                    throw IOException("One or more Xtream catalogue endpoints failed")
                }

                // EPG is refreshed only once every stream list has loaded; its result does not affect
                // the snapshot.
                refreshEPG(provider)

                // distinctBy keeps the first group per id, so live categories win over VOD or series
                // groups that share an id.
                CatalogSnapshot(
                    groups = allCategories.distinctBy { it.id },
                    channels = channels,
                    movies = movies,
                    series = seriesList
                )
            }

            "m3u" -> {
                // A configured saved/local file is a provider source, not a URL.
                val localSource = localSourceFile(provider.endpoint)
                // A non-null result means the endpoint names a local file, which is read instead
                // of fetched.
                if (localSource != null) {
                    // A missing, unreadable or blank local file yields null, keeping the prior cache.
                    val file = localSource.takeIf { it.isFile && it.canRead() }
                    // An unreadable file reads as an empty body.
                    val body = file?.readText().orEmpty()
                    if (body.isBlank()) {
                        null
                    } else {
                        m3uService.parseCatalog(body, provider.id)
                    }
                } else {
                // Any other endpoint is fetched as given, without trimming.
                httpClient.newCall(Request.Builder().url(provider.endpoint).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-success status or blank body also yields null rather than an empty
                        // catalogue.
                        null 
                    } else {
                        // Only a non-blank body is parsed; a blank one keeps the previous cache.
                        val body = response.body?.string().orEmpty(); if (body.isBlank()) null else m3uService.parseCatalog(body, provider.id)
                    }
                }
                }
            }

            "stalker" -> {
                // Without a credential store the refresh stops before any request and nothing is
                // cached.
                val store = credentialStore ?: return null
                // Reuse the existing connection pool while giving Stalker/Ministra its
                // own session-aware resolver for provider-owned hostnames.
                val stalkerClient = httpClient.newBuilder()
                    .dns(SessionCachedDns())
                    .build()
                // Each partial snapshot is saved as it arrives, and the final snapshot is saved
                // again below.
                StalkerPortalService(
                    credentialStore = store,
                    client = stalkerClient
                ).fetchCatalog(
                    providerID = provider.id,
                    portalURL = provider.endpoint
                ) { partialSnapshot ->
                    saveCatalogToCache(provider.id, partialSnapshot)
                }
            }
            "xmltv" -> {
                // XMLTV is a standalone EPG source, not a content catalogue.
                // Store its schedules and return an empty catalogue unless refreshing failed.
                if (refreshEPG(provider) >= 0) {
                    // An empty snapshot still passes to the save and the refresh-time update
                    // below.
                    CatalogSnapshot()
                } else {
                    null
                }
            }

            else -> null
        } ?: return null

        // The cache is saved before the timestamp, so a failed save leaves the previous refresh time
        // in place.
        saveCatalogToCache(provider.id, snapshot)
        // Only reached after a successful save.
        dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
        snapshot
    } catch (e: Exception) {
        // Any thrown error, including from the save, returns null.
        Log.e("AkiData", "Error refreshing provider", e)
        null
    } }

    /**
     * Returns the number of programmes stored, 0 when there is nothing to store or the source kind is
     * unknown, and -1 on any failure.
     */
    suspend fun refreshEPGWork(provider: ProviderEntity, repo: DataRepository): Int = with(repo) {
        // Matching is case-insensitive; unknown kinds return 0.
        return when (provider.sourceKind.lowercase()) {
            "xtream" -> {
                // No URL means missing credentials or endpoint, reported as -1.
                val apiUrl = buildXtreamApiUrl(provider, "get_simple_data_table")
                    ?: return -1
                android.util.Log.d(
                    "DataRepository",
                    "Syncing Xtream EPG provider=${provider.id} host=${apiUrl.host} action=get_simple_data_table"
                )
                try {
                    val request = okhttp3.Request.Builder()
                        .url(apiUrl)
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            android.util.Log.e("DataRepository", "EPG fetch failed with code ${response.code}")
                            // This returns from the whole function, and `use` still closes the
                            // response first.
                            return -1
                        }
                        // A missing body becomes empty text, which parses to an empty map and
                        // returns 0.
                        val result = response.body?.string() ?: ""
                        val epgMap = xtreamService.parseSimpleDataTable(result, provider.id)
                        if (epgMap.isEmpty()) {
                            android.util.Log.w("DataRepository", "EPG data table was empty for ${provider.name}")
                            return 0
                        }
                        // All channels' programmes are flattened into one list; e.g. channel "7"
                        // starting at 3600 gets the id "7-3600".
                        val entities = epgMap.flatMap { (_, programs) ->
                            programs.map { program ->
                                // Channel and start time make the id, so a refresh replaces rows
                                // instead of adding duplicates.
                                val generatedId = "${program.channelID}-${program.startDateEpoch}"
                                program.toEntity(provider.id, generatedId)
                            }
                        }
                        // Written in one call, after every row is built.
                        dao.insertEPGPrograms(entities)
                        android.util.Log.d("DataRepository", "Synced ${entities.size} EPG programs for ${provider.name}")
                        // The count returned is the number of rows written.
                        entities.size
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DataRepository", "Error syncing EPG: ${e.message}")
                    -1
                }
            }
            "xmltv" -> try {
                // `first()` takes the channels cached right now and does not wait for later updates.
                val channels = dao.getAllCachedChannels().first().map { channel ->
                    Channel(
                        id = channel.id,
                        name = channel.name,
                        groupID = channel.groupID,
                        streamURL = channel.streamURL,
                        logoURL = channel.logoURL,
                        tvgID = channel.tvgID
                    )
                }
                // Programmes are matched to cached channels, so with none cached the refresh is
                // skipped and reported as 0, not as a failure.
                if (channels.isEmpty()) {
                    // 0 here means deferred, not that the guide was empty.
                    android.util.Log.w("DataRepository", "XMLTV refresh deferred: no catalog channels are cached")
                    return 0
                }

                // A local file endpoint is read directly, and any other endpoint is trimmed and
                // fetched.
                val localSource = localSourceFile(provider.endpoint)
                // A local file is read whole into memory before parsing.
                val snapshot = if (localSource != null) {
                    xmltvService.parseEPG(localSource.readBytes(), channels)
                } else {
                    xmltvService.fetchEPG(provider.endpoint.trim(), channels)
                }
                // Only matched programmes are stored; entriesByChannel holds the ones keyed to
                // cached channels.
                val programs = snapshot.entriesByChannel.values.flatten()
                // No id is passed here, unlike the Xtream path.
                val entities = programs.map { program ->
                    program.toEntity(provider.id)
                }
                dao.insertEPGPrograms(entities)
                // This runs after the insert, so a failed insert keeps the previous refresh time.
                dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
                android.util.Log.i(
                    "DataRepository",
                    "XMLTV synced programmes=${programs.size} mapped_channels=${snapshot.entriesByChannel.size}"
                )
                // The count of programmes, not of channels.
                programs.size
            } catch (e: Exception) {
                android.util.Log.e("DataRepository", "XMLTV refresh failed: ${e.message}")
                -1
            }
            else -> 0
        }
    }

    /**
     * For a URL with host "p1", path "/vod/55" and cmd "abc", this resolves provider p1, kind
     * "vod" and entry "55".
     */
    suspend fun resolveStalkerStreamUrlWork(rawUrl: String, repo: DataRepository): String = with(repo) {
        // Other URLs, missing parts and any error all return the raw URL unchanged.
        if (!rawUrl.startsWith("norronix-stalker://", ignoreCase = true)) return rawUrl
        return try {
            val uri = Uri.parse(rawUrl)
            // The host part carries the provider id.
            val providerId = uri.host ?: return rawUrl
            val segs = uri.pathSegments
            // A missing kind defaults to live_channel, and a missing entry ID or cmd becomes empty.
            val kind = segs.getOrNull(0) ?: "live_channel"
            val entryId = segs.getOrNull(1) ?: ""
            val cmd = uri.getQueryParameter("cmd") ?: ""

            // An unknown provider or a missing credential store returns the raw URL.
            val provider = dao.getProviderById(providerId) ?: return rawUrl
            // Each resolution gets its own SessionCachedDns.
            val svc = StalkerPortalService(credentialStore ?: return rawUrl,
                httpClient.newBuilder()
                    .dns(SessionCachedDns())
                    .build())
            // A fresh service per call, so nothing is cached between resolutions.
            svc.resolvePlaybackURL(providerId, provider.endpoint, kind, entryId, cmd)
        } catch (e: Exception) {
            android.util.Log.e("AkiData", "Error resolving Stalker stream URL", e)
            rawUrl
        }
    }

    // Reads one Xtream player_api.php reply; null when the URL is missing or the reply is not 2xx.
    private fun DataRepository.xtreamBody(url: HttpUrl?): String? = url?.let {
        // Exceptions are not caught here; each caller catches them itself.
        httpClient.newCall(Request.Builder().url(it).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    }

    /** Xtream get_vod_info fills the detail fields; other kinds and any failure return [movie]. */
    suspend fun fetchMovieDetailsWork(provider: ProviderEntity, movie: Movie, repo: DataRepository): Movie = with(repo) {
        // Non-Xtream providers return the list entry unchanged, without a request.
        if (!provider.sourceKind.equals("xtream", ignoreCase = true)) return movie
        try {
            // The provider-side id is used, not the app id.
            val body = xtreamBody(buildXtreamApiUrl(provider, "get_vod_info", mapOf("vod_id" to movie.providerMovieID)))
            body?.let { xtreamService.parseMovieInfo(it, movie) } ?: movie
        } catch (e: Exception) {
            Log.e("AkiData", "Error fetching movie details: ${e.message}")
            movie
        }
    }

    /**
     * Tries [sampleURL]'s own extension, then the common VOD containers, and returns the first one
     * the server answers for; null when none does.
     */
    fun probePreferredVODExtensionWork(provider: ProviderEntity, sampleURL: String, repo: DataRepository): String? {
        // Takes the last path segment's extension, ignoring query and fragment. For example,
        // ".../12.mkv?t=1" gives "mkv", and a segment with no dot gives "", which is filtered out
        // below.
        val current = sampleURL.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
        // Candidates are probed one after another until one answers; "mkv" gives the order mkv,
        // mp4, m3u8, ts, and "mp4" gives mp4, mkv, m3u8, ts. This is not a suspend function, so
        // each probe blocks its caller.
        return (listOf(current) + listOf("mp4", "mkv", "m3u8", "ts")).filter { it.isNotBlank() }.distinct()
            .firstOrNull { repo.probeMediaURL(CrossPlatformParityPolicy.replacingPathExtension(sampleURL, it)) }
    }

    /** Xtream get_short_epg for one stream, filed under that stream's channel id. */
    fun getShortEPGWork(provider: ProviderEntity, streamID: String, repo: DataRepository): List<ProgramEntry> = with(repo) {
        // Non-Xtream providers get no programmes, without a request.
        if (!provider.sourceKind.equals("xtream", ignoreCase = true)) return emptyList()
        try {
            val body = xtreamBody(buildXtreamApiUrl(provider, "get_short_epg", mapOf("stream_id" to streamID)))
                ?: return emptyList()
            // Entries are keyed to the channel id form, e.g. provider "p1" and stream "12" give
            // "p1-ch-12".
            CrossPlatformParityPolicy.remapEPGEntries(xtreamService.parseShortEPG(body), "${provider.id}-ch-$streamID")
        } catch (e: Exception) {
            Log.e("AkiData", "Error fetching short EPG: ${e.message}")
            emptyList()
        }
    }

    /**
     * Xtream get_series_info (the app id "<provider>-series-<id>" or the provider's id) or the
     * Stalker portal's episode list; other kinds and any failure give no seasons.
     */
    suspend fun fetchSeriesDetailsWork(provider: ProviderEntity, repo: DataRepository, seriesID: String): List<Season> = with(repo) {
        try {
            when (provider.sourceKind.lowercase()) {
                "xtream" -> {
                    // Strips the app prefix, e.g. "p1-series-77" becomes "77"; an id without the
                    // prefix is sent unchanged.
                    val url = buildXtreamApiUrl(
                        provider, "get_series_info", mapOf("series_id" to seriesID.removePrefix("${provider.id}-series-"))
                    ) ?: return emptyList()
                    val body = xtreamBody(url) ?: return emptyList()
                    // The same endpoint normalisation as the catalogue refresh, so episode URLs
                    // match the stream URLs built there.
                    var baseUrl = provider.endpoint.trim()
                    if (!baseUrl.startsWith("http")) baseUrl = "http://$baseUrl"
                    xtreamService.parseSeriesInfo(
                        body, baseUrl.removeSuffix("/"), url.queryParameter("username").orEmpty(),
                        passwordFor(provider).orEmpty(), provider.id
                    )
                }
                "stalker" -> StalkerPortalService(
                    credentialStore ?: return emptyList(),
                    httpClient.newBuilder().dns(SessionCachedDns()).build()
                ).fetchSeriesDetails(provider.id, provider.endpoint, seriesID)
                else -> emptyList()
            }
        } catch (e: Exception) {
            Log.e("AkiData", "Error fetching series details: ${e.message}")
            emptyList()
        }
    }

    /**
     * Xtream: the account status from the bare player_api.php call. Other kinds: whether the
     * endpoint (or local file) is reachable, as isAuthorized. Network errors are thrown.
     */
    fun checkProviderConnectionStatusWork(provider: ProviderEntity, repo: DataRepository): XtreamAuthStatus = with(repo) {
        // Xtream checks the account, and every other kind only checks reachability.
        if (provider.sourceKind.equals("xtream", ignoreCase = true)) {
            val url = buildXtreamApiUrl(provider)
                ?: return XtreamAuthStatus(false, "Missing credentials", null, null, null)
            return httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                XtreamResponseDecoder.decodeAuthStatus(response.body?.bytes() ?: ByteArray(0))
            }
        }
        // A local file is judged only by whether it is readable; an existing but unreadable file
        // gives false with no network probe.
        val reachable = localSourceFile(provider.endpoint)?.canRead() ?: probeMediaURL(provider.endpoint.trim())
        // No connection counts are known here, so those fields stay null.
        XtreamAuthStatus(reachable, if (reachable) "Reachable" else "Unreachable", null, null, null)
    }
}
