/*
 * DataRepository is the data gateway between the UI layer and the dao, the optional refresh-event
 * dao, the optional credential store and a shared OkHttpClient. Provider credentials go to the
 * credential store when one exists; the entity's password column is filled only when there is no
 * store. Catalogue refreshes run under a per-provider mutex and are published through
 * syncingProviders, and the heavy work is handed to AkiDataMedia together with this repository.
 * Favorites, providers and history are pushed to and pulled from cloud sync URLs keyed by device
 * id, with local ids translated to and from CloudContentIdentity ids. applyNetworkSettings swaps
 * httpClient and xmltvService, so only calls made after it use the new network settings.
 */
package com.norronix.app.data

import com.norronix.app.networking.apiBaseURL
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.dao.ProviderRefreshEventDao
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.CategoryDistribution
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.ProviderRefreshEventEntity
import com.norronix.app.data.entities.SeriesFavoriteEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.domain.CrossPlatformParityPolicy
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.networking.HTTPClient
import com.norronix.app.networking.XMLTVEPGService
import com.norronix.app.networking.XtreamAuthStatus
import com.norronix.app.security.ProviderCredentialStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * httpClient is a var because applyNetworkSettings replaces it, and every request helper below
 * reads the current value at call time. When eventsDao is null, the refresh-event calls return
 * empty results or do nothing. When credentialStore is null, passwords stay on the ProviderEntity
 * instead.
 */
class DataRepository(
    internal val dao: AkiDao,
    private val eventsDao: ProviderRefreshEventDao? = null,
    internal val credentialStore: ProviderCredentialStore? = null,
    internal var httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request =
                    chain.request().newBuilder().header("User-Agent", "NorroNix/1.0").build()
            chain.proceed(request)
        }
        .build()
) {
    // Per-provider mutex registry to prevent concurrent syncs for the same provider.
    // Two different providers can sync simultaneously; the same provider cannot.
    private val syncMutexes = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.sync.Mutex>()

    // getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent callers for one id share
    // the same Mutex. Nothing ever removes an entry.
    private fun syncMutexFor(providerId: String): kotlinx.coroutines.sync.Mutex =
        syncMutexes.getOrPut(providerId) { kotlinx.coroutines.sync.Mutex() }

    // Holds the ids of providers whose refresh currently holds the lock. It is changed only
    // through update{}, which applies the add or remove atomically even when refreshes for
    // different providers finish at the same time.
    private val _syncingProviders =
            MutableStateFlow<Set<String>>(emptySet())
    val syncingProviders: StateFlow<Set<String>> = _syncingProviders.asStateFlow()
    // These parsers are created once per repository and are internal, so code elsewhere in the
    // module can reach them through this instance.
    internal val m3uService = M3UCatalogService()
    internal val xtreamService = XtreamCatalogService()
    // XMLTV goes through the shared HTTPClient; rebuilt when network settings are applied.
    internal var xmltvService = XMLTVEPGService(
            HTTPClient(httpClient)
    )
    // Returns a File only for file: URIs, such as a local playlist path. Other endpoints return
    // null. A malformed URI, or a URI that File rejects, makes the constructor throw, and the
    // catch turns that into null.
    internal fun localSourceFile(endpoint: String): java.io.File? = try {
        if (endpoint.startsWith("file:", ignoreCase = true)) java.io.File(java.net.URI(endpoint)) else null
    } catch (_: Throwable) { null }

    // Categories are stored as one JSON-array string, so ["News","Sport"] becomes ["News","Sport"]
    // as text. persistedID lets a caller store the row under an id other than the model's own id.
    internal fun ProgramEntry.toEntity(providerID: String, persistedID: String = id): EPGProgramEntity =
        EPGProgramEntity(
            id = persistedID, channelID = channelID, title = title, subtitle = subtitle,
            summary = summary, categoriesRaw = JsonArray(categories.map { JsonPrimitive(it) }).toString(),
            episodeNumber = episodeNumber, contentRating = contentRating, iconURL = iconURL,
            isNew = isNew, startEpoch = startDateEpoch, endEpoch = endDateEpoch, providerID = providerID,
            cast = cast
        )

    // This reverses toEntity. If categoriesRaw is not valid JSON, not an array, or holds an object
    // element (jsonPrimitive throws), runCatching yields an empty list. JSON null elements are
    // dropped by contentOrNull.
    internal fun EPGProgramEntity.toModel(): ProgramEntry = ProgramEntry(
        id = id, channelID = channelID, title = title, subtitle = subtitle,
        summary = summary, categories = runCatching {
            Json.parseToJsonElement(categoriesRaw).jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }
        }.getOrDefault(emptyList()), episodeNumber = episodeNumber,
        contentRating = contentRating, iconURL = iconURL, isNew = isNew,
        startDateEpoch = startEpoch, endDateEpoch = endEpoch, cast = cast
    )

    // Stalker providers keep their password inside the stalker credential record, and other kinds
    // keep it as a plain stored secret. Either way, the entity's own password is the fallback when
    // there is no store or the store has no password.
    internal fun passwordFor(provider: ProviderEntity): String? {
        if (provider.sourceKind.equals("stalker", ignoreCase = true)) {
            return credentialStore?.loadStalkerCredentials(provider.id)?.password ?: provider.password
        }
        return credentialStore?.load(provider.id) ?: provider.password
    }

    // Unlike passwordFor, this does not know the provider kind, so it tries the plain secret first
    // and then the stalker record. It never reads the entity column, and it returns null when
    // there is no store.
    fun storedPassword(providerID: String): String? {
        credentialStore?.load(providerID)?.let { return it }
        credentialStore?.loadStalkerCredentials(providerID)?.password?.let { return it }
        return null
    }

    // Without a store this returns 0 and leaves every entity untouched. Otherwise it moves each
    // non-blank legacy password into the store and returns how many it moved.
    suspend fun migrateLegacyProviderCredentials(providers: List<ProviderEntity>): Int {
        val store = credentialStore ?: return 0
        var migrated = 0
        providers.forEach { provider ->
            val legacy = provider.password?.takeIf { it.isNotBlank() } ?: return@forEach
            store.save(provider.id, legacy)
            // The column is cleared only after the store write returns. If the store write throws,
            // the password is still on the entity and nothing is lost.
            dao.clearLegacyProviderPassword(provider.id)
            migrated++
        }
        return migrated
    }

    internal fun buildXtreamApiUrl(
        provider: ProviderEntity,
        action: String? = null,
        extraParameters: Map<String, String> = emptyMap()
    ): HttpUrl? {
        val endpoint = provider.endpoint.trim()
        val withScheme = if (endpoint.startsWith("http://", true) ||
            endpoint.startsWith("https://", true)
        ) {
            endpoint
        } else {
            "http://$endpoint"
        }

        // toHttpUrlOrNull returns null for anything OkHttp cannot parse as an http or https URL,
        // which ends the build here.
        val baseUrl = withScheme.toHttpUrlOrNull() ?: return null
        // Prefer the explicit usernameHint and fall back to the username.
        val username = provider.usernameHint?.trim()?.takeIf { it.isNotBlank() }
            ?: provider.username?.trim().orEmpty()
        val password = passwordFor(provider).orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            return null
        }

        // encodedQuery(null) clears any query the endpoint carried, so only the parameters added
        // below are sent. addQueryParameter percent-encodes the values, so credentials containing
        // '&' or '=' stay intact.
        return baseUrl.newBuilder()
            .encodedPath("/player_api.php")
            .encodedQuery(null)
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply {
                action?.let { addQueryParameter("action", it) }
                extraParameters.forEach { (k, v) -> addQueryParameter(k, v) }
            }
            .build()
    }

    fun getProviders(): Flow<List<ProviderEntity>> = dao.getAllProviders()

    /**
     * Returns the signed hour offset between the Xtream panel server clock
     * and UTC.
     *
     * Reads server_info.timestamp_now (epoch seconds) and server_info.time_now
     * ("yyyy-MM-dd HH:mm:ss", parsed as UTC) from the bare player_api.php
     * response; offset = (timestamp_now - time_now) / 3600, rounded to the
     * nearest hour.
     *
     * Returns 0 for non-Xtream providers and on any failure.
     */
    suspend fun detectProviderEpgOffset(providerID: String): Int = withContext(Dispatchers.IO) {
        val provider = dao.getProviderById(providerID) ?: return@withContext 0
        // Only a sourceKind of exactly "xtream" is probed here. Any other value, including a
        // different letter case, returns 0 without a network call.
        if (provider.sourceKind != "xtream") return@withContext 0

        try {
            val url = buildXtreamApiUrl(provider) ?: return@withContext 0
            // No action parameter is added, so this requests the bare player_api.php response the
            // doc comment describes. Both the credentials and the endpoint must be valid, or the
            // function has already returned 0.
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = Json { ignoreUnknownKeys = true }
                val root = json.parseToJsonElement(body).jsonObject
                val serverInfo = root["server_info"]?.jsonObject ?: return@withContext 0

                // A missing timestamp_now, or one that is not an integer, gives 0.
                val serverEpoch = serverInfo["timestamp_now"]?.jsonPrimitive?.longOrNull
                    ?: return@withContext 0

                val timeNowStr = serverInfo["time_now"]?.jsonPrimitive?.content
                    ?: return@withContext 0
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                // This parses time_now as if it were UTC wall time and converts it to epoch
                // seconds. A string that does not match the pattern throws ParseException, which
                // the catch below turns into 0.
                val realUtcEpoch = sdf.parse(timeNowStr)?.time?.div(1000) ?: return@withContext 0

                // offsetHours = (timestamp_now - time_now) / 3600
                val rawOffsetSec = serverEpoch - realUtcEpoch
                // Math.round rounds half toward positive infinity. So a difference of 10800 s
                // gives 3, 5400 s (1.5 h) gives 2, and −5400 s gives −1.
                val offsetHours = Math.round(rawOffsetSec / 3600.0).toInt()
                Log.d("AkiData", "Detected EPG offset for ${provider.name}: $offsetHours hours")
                offsetHours
            }
        } catch (e: Exception) {
            Log.e("AkiData", "Error detecting EPG offset: ${e.message}")
            0
        }
    }

    /**
     * Persists the EPG offset for a provider.
     */
    suspend fun updateProviderEpgOffset(providerID: String, offsetHours: Int) {
        // An unknown provider id is a silent no-op. Otherwise the whole entity is written back
        // through insertProvider under the same id, with only epgTimeShiftHours changed.
        val existing = dao.getProviderById(providerID) ?: return
        dao.insertProvider(existing.copy(epgTimeShiftHours = offsetHours))
    }

    // The new provider gets a random UUID. For the stalker kind (compared case-insensitively),
    // user is stored as the MAC address and pass as the stalker password. Credentials are written
    // before the row is inserted. The kind string is stored exactly as passed.
    suspend fun saveProvider(name: String, kind: String, endpoint: String, user: String? = null, pass: String? = null): ProviderEntity {
        val id = UUID.randomUUID().toString()
        if (kind.lowercase() == "stalker") {
            credentialStore?.saveStalkerCredentials(id, com.norronix.app.models.StalkerDeviceCredentials(macAddress = user.orEmpty(), password = pass))
        } else {
            credentialStore?.save(id, pass)
        }
        val provider = ProviderEntity(
            id = id,
            name = name,
            sourceKind = kind,
            endpoint = endpoint,
            username = user,
            password = pass.takeIf { credentialStore == null },
            usernameHint = user,
            createdAt = System.currentTimeMillis()
        )
        dao.insertProvider(provider)
        return provider
    }

    // The MAC address goes into both username and usernameHint. The password column is always null
    // here, and the full credential record goes only to the credential store, when one is present.
    suspend fun saveStalkerProvider(
        name: String,
        endpoint: String,
        creds: com.norronix.app.models.StalkerDeviceCredentials
    ): ProviderEntity {
        val id = UUID.randomUUID().toString()
        credentialStore?.saveStalkerCredentials(id, creds)
        val provider = ProviderEntity(
            id = id,
            name = name,
            sourceKind = "stalker",
            endpoint = endpoint,
            username = creds.macAddress,
            password = null,
            usernameHint = creds.macAddress,
            createdAt = System.currentTimeMillis()
        )
        dao.insertProvider(provider)
        return provider
    }

    // For stalker, the stored record is rebuilt entirely from the entity's username and password,
    // so a null password replaces any stored one. For other kinds, a null password leaves the
    // stored secret as it was. The password is removed from the entity before the update whenever
    // a store exists.
    suspend fun updateProvider(provider: ProviderEntity) {
        if (provider.sourceKind.lowercase() == "stalker") {
            credentialStore?.saveStalkerCredentials(
                provider.id,
                com.norronix.app.models.StalkerDeviceCredentials(macAddress = provider.username.orEmpty(), password = provider.password)
            )
        } else {
            provider.password?.let { credentialStore?.save(provider.id, it) }
        }
        dao.updateProvider(provider.copy(password = provider.password.takeIf { credentialStore == null }))
    }

    suspend fun repairLegacyProviderUsernames(): Int = dao.repairLegacyProviderUsernames()

    // Both credential kinds are deleted, because the provider's kind is not looked up here. The
    // cached catalogue is cleared before the provider row itself is deleted.
    suspend fun deleteProvider(id: String) {
        credentialStore?.delete(id)
        credentialStore?.deleteStalkerCredentials(id)
        clearProviderCache(id)
        dao.deleteProvider(id)
    }

    suspend fun getChannelCount(providerID: String): Int = dao.getChannelCount(providerID)
    suspend fun getMovieCount(providerID: String): Int = dao.getMovieCount(providerID)
    suspend fun getSeriesCount(providerID: String): Int = dao.getSeriesCount(providerID)
    suspend fun getCategoryCount(providerID: String): Int = dao.getGroupCount(providerID)
    suspend fun getEpgMappedChannelCount(providerID: String): Int = dao.getEpgMappedChannelCount(providerID)
    suspend fun getCategoryDistribution(providerID: String): List<CategoryDistribution> = dao.getCategoryDistribution(providerID)

    // ── Refresh event log ────────────────────────────────────────────────────
    fun getRecentRefreshEvents(providerID: String): Flow<List<ProviderRefreshEventEntity>> =
        eventsDao?.getRecentEvents(providerID) ?: kotlinx.coroutines.flow.flowOf(emptyList())

    // Without an events dao the event is dropped silently.
    suspend fun insertRefreshEvent(event: ProviderRefreshEventEntity) {
        eventsDao?.insert(event)
    }

    /** Returns the most recent refresh event for the provider and operation type. */
    suspend fun getLatestRefreshEvent(providerID: String, operationType: String): ProviderRefreshEventEntity? =
        eventsDao?.getLatestEvent(providerID, operationType)

    fun getFavoriteChannelIDs(): Flow<List<String>> = dao.getFavoriteChannelIDs()

    // Adding a favorite stamps it with the current time, and removing one deletes by id. The movie
    // and series variants below follow the same pattern with their own entities.
    suspend fun setFavorite(channelID: String, isFavorite: Boolean) {
        if (isFavorite) {
            dao.insertFavorite(FavoriteEntity(channelID, System.currentTimeMillis()))
        } else {
            dao.deleteFavorite(channelID)
        }
    }

    fun getFavoriteMovieIDs(): Flow<List<String>> = dao.getFavoriteMovieIDs()

    suspend fun setMovieFavorite(movieID: String, isFavorite: Boolean) {
        if (isFavorite) {
            dao.insertMovieFavorite(MovieFavoriteEntity(movieID, System.currentTimeMillis()))
        } else {
            dao.deleteMovieFavorite(movieID)
        }
    }

    fun getFavoriteSeriesIDs(): Flow<List<String>> = dao.getFavoriteSeriesIDs()

    suspend fun setSeriesFavorite(seriesID: String, isFavorite: Boolean) {
        if (isFavorite) {
            dao.insertSeriesFavorite(SeriesFavoriteEntity(seriesID, System.currentTimeMillis()))
        } else {
            dao.deleteSeriesFavorite(seriesID)
        }
    }

    // The default of 10 rows also caps what callers see unless they pass a larger limit.
    fun getHistory(limit: Int = 10): Flow<List<PlaybackHistoryEntity>> = dao.getHistory(limit)

    // Saves or replaces the history row for channelID and stamps lastPlayedAt with the current
    // time. A null positionSeconds keeps the stored resume point, so an existing row at 120.0
    // stays at 120.0 and a new row starts at 0.0. All other fields, including parentID, are
    // overwritten by the arguments.
    suspend fun addToHistory(
        channelID: String,
        name: String,
        streamURL: String,
        thumbnailURL: String? = null,
        positionSeconds: Double? = null,
        parentID: String? = null,
        contentType: String = "channel"
    ) {
        val existing = dao.getHistoryItem(channelID)
        dao.insertHistory(
            PlaybackHistoryEntity(
                channelID = channelID,
                channelName = name,
                streamURL = streamURL,
                thumbnailURL = thumbnailURL,
                lastPlayedAt = System.currentTimeMillis(),
                positionSeconds = positionSeconds ?: existing?.positionSeconds ?: 0.0,
                parentID = parentID,
                contentType = contentType
            )
        )
    }

    suspend fun historyItem(contentID: String): PlaybackHistoryEntity? =
        dao.getHistoryItem(contentID)

    // Negative positions are clamped, so −3.2 is stored as 0.0. The call also refreshes
    // lastPlayedAt.
    suspend fun updatePlaybackProgress(contentID: String, positionSeconds: Double) {
        dao.updateHistoryProgress(
            contentID = contentID,
            positionSeconds = positionSeconds.coerceAtLeast(0.0),
            lastPlayedAt = System.currentTimeMillis()
        )
    }

    /**
     * Rebuilds the shared OkHttpClient with the user's custom headers and an
     * optional HTTP proxy, and rebuilds the XMLTV service to match.
     */
    fun applyNetworkSettings(settings: SettingsEntity) {
        // Each line of the raw setting is read as "Name: Value" and split at its first colon, so
        // "X-Token: a:b" gives the name X-Token and the value a:b. Lines with no colon, or a colon
        // in first position, are ignored. Names with control characters and values with CR or LF
        // are dropped. If a name repeats, toMap keeps the last value.
        val headers = settings.customHTTPHeadersRaw.lineSequence()
            .mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) return@mapNotNull null
                val name = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                if (name.isEmpty() || name.any { it.isISOControl() } ||
                    value.any { it == '\r' || it == '\n' }
                ) {
                    return@mapNotNull null
                }
                name to value
            }
            .toMap()

        // The builder starts from scratch, so the new client carries only this interceptor and the
        // optional proxy, not anything configured on the previous client.
        val builder = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                // Adds the default User-Agent and the user's custom headers to every request.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request().newBuilder().header("User-Agent", "NorroNix/1.0")
                    // header() replaces any value of the same name already on the request, so user
                    // headers override the default User-Agent and headers set earlier in the chain.
                    headers.forEach { (name, value) -> request.header(name, value) }
                    return chain.proceed(request.build())
                }
            })

        settings.proxyURLString?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            try {
                val uri = java.net.URI(if ("://" in raw) raw else "http://$raw")
                val port = uri.port.takeIf { it > 0 } ?: 8080
                builder.proxy(java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress(uri.host, port)))
            } catch (_: Throwable) {
                // Malformed proxy URL: run without a proxy.
                android.util.Log.w("AkiNetwork", "Ignoring invalid proxy configuration")
            }
        }

        // Calls already running on the old client finish on it, and later calls pick up the new
        // one. xmltvService is rebuilt because it wraps a specific client instance and would
        // otherwise keep the old settings.
        httpClient = builder.build()
        xmltvService = XMLTVEPGService(
            HTTPClient(httpClient)
        )
        // Log only whether a proxy is set and the header count, never their values.
        android.util.Log.i(
            "AkiNetwork",
            "settings_applied proxy=${!settings.proxyURLString.isNullOrBlank()} custom_headers=${headers.size}"
        )
    }

    // Takes one snapshot of each favorites flow with first() and POSTs all of them as a single
    // list. Every entry is sent with added_at 0 and an empty label. Returns the number sent on a
    // 2xx reply, and 0 on an error reply or on any exception, including dao failures.
    suspend fun syncFavoritesWithCloud(deviceID: String): Int = withContext(Dispatchers.IO) {
        try {
            val channelFavs = dao.getFavoriteChannelIDs().first().map { mapOf("item_id" to it, "item_type" to "channel") }
            val movieFavs = dao.getFavoriteMovieIDs().first().map { mapOf("item_id" to it, "item_type" to "movie") }
            val seriesFavs = dao.getFavoriteSeriesIDs().first().map { mapOf("item_id" to it, "item_type" to "series") }
            
            val allFavs = channelFavs + movieFavs + seriesFavs

            val payloadJson = buildJsonObject {
                putJsonArray("favorites") {
                    allFavs.forEach { fav ->
                        addJsonObject {
                            // Each map is built just above with both keys, so these !! lookups
                            // find a value.
                            put("item_id", fav["item_id"]!!)
                            put("item_type", fav["item_type"]!!)
                            put("added_at", 0L)
                            put("label", "")
                        }
                    }
                }
            }
            val requestBody = payloadJson.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${apiBaseURL()}/v1/sync/favorites/$deviceID")
                .post(requestBody)
                .build()
                
            // Returns the number of favorites pushed, or 0 when the push failed.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d("AkiSync", "Successfully synced ${allFavs.size} favorites to cloud")
                    allFavs.size
                } else {
                    Log.e("AkiSync", "Cloud sync push failed with code: ${response.code}")
                    0
                }
            }
        } catch (e: Exception) {
            Log.e("AkiSync", "Error during cloud sync execution: ${e.message}")
            0
        }
    }

    /**
     * Pull cloud favorites and merge into local DB.
     * Returns the number of items inserted locally.
     */
    suspend fun pullAndMergeFavorites(deviceID: String): Int = withContext(Dispatchers.IO) {
        try {
            val liveFavs = pullLiveFavoritesFromCloud(deviceID)
            val newLive = liveFavs.map { item ->
                FavoriteEntity(channelID = item, createdAt = System.currentTimeMillis())
            }
            // insertAll is skipped for an empty pull, so an empty cloud list changes nothing
            // locally. Every imported row gets the current time as its createdAt.
            if (liveFavs.isNotEmpty()) dao.insertAllFavorites(newLive)

            val movieFavs = pullMovieFavoritesFromCloud(deviceID)
            val newMovies = movieFavs.map { key ->
                MovieFavoriteEntity(movieID = key, createdAt = System.currentTimeMillis())
            }
            if (movieFavs.isNotEmpty()) dao.insertAllMovieFavorites(newMovies)

            val seriesFavs = pullSeriesFavoritesFromCloud(deviceID)
            val newSeries = seriesFavs.map { key ->
                SeriesFavoriteEntity(seriesID = key, createdAt = System.currentTimeMillis())
            }
            if (seriesFavs.isNotEmpty()) dao.insertAllSeriesFavorites(newSeries)

            val totalNew = newLive.size + newMovies.size + newSeries.size
            Log.i("AkiSync", "pullAndMergeFavorites — inserted $totalNew item(s) from cloud " +
                "(live=${newLive.size} movies=${newMovies.size} series=${newSeries.size})")
            totalNew
        } catch (e: Exception) {
            Log.e("AkiSync", "pullAndMergeFavorites error: ${e.message}")
            0
        }
    }

    // GET on the favorites sync URL answers {"favorites":[{"item_id","item_type",…}]}, as pushed by
    // syncFavoritesWithCloud. A non-2xx reply throws.
    private fun pullFavoriteIDsFromCloud(deviceID: String, itemType: String): List<String> {
        val request = Request.Builder()
            .url("${apiBaseURL()}/v1/sync/favorites/$deviceID")
            .get()
            .build()
        val body = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("Favorites pull failed code=${response.code}")
            response.body?.string().orEmpty()
        }
        // A missing "favorites" key yields an empty list. A non-object element makes jsonObject
        // throw, which the caller's catch handles. Entries with another item_type or without
        // item_id are dropped.
        return Json.parseToJsonElement(body).jsonObject["favorites"]?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .filter { it["item_type"]?.jsonPrimitive?.contentOrNull == itemType }
            .mapNotNull { it["item_id"]?.jsonPrimitive?.contentOrNull }
    }

    private fun pullLiveFavoritesFromCloud(deviceID: String) = pullFavoriteIDsFromCloud(deviceID, "channel")
    private fun pullMovieFavoritesFromCloud(deviceID: String) = pullFavoriteIDsFromCloud(deviceID, "movie")
    private fun pullSeriesFavoritesFromCloud(deviceID: String) = pullFavoriteIDsFromCloud(deviceID, "series")

    // This key is used to match cloud providers with local ones during the merge. It prefers a
    // non-blank usernameHint over username, the same order buildXtreamApiUrl uses.
    internal fun providerSyncKey(provider: ProviderEntity): String =
        CrossPlatformParityPolicy.providerSyncKey(
            sourceKind = provider.sourceKind,
            endpoint = provider.endpoint,
            username = provider.usernameHint?.takeIf { it.isNotBlank() } ?: provider.username
        )

    /** Pushes providers with cloud-syncable endpoints; device-local ones are skipped. */
    suspend fun pushProvidersToCloud(deviceID: String) = withContext(Dispatchers.IO) {
        // Reads one snapshot of all providers. This function has no try, so a dao or network
        // exception propagates to the caller.
        val allProviders = dao.getAllProviders().first()
        val providers = allProviders.filter {
            CrossPlatformParityPolicy.isCloudSyncableProviderEndpoint(it.endpoint)
        }
        // Providers whose endpoint fails isCloudSyncableProviderEndpoint are counted only for this
        // log line and are never sent.
        val skipped = allProviders.size - providers.size
        if (skipped > 0) {
            Log.i("AkiSync", "Skipped $skipped device-local provider(s) during cloud sync")
        }
        val payloadJson = buildJsonObject {
            putJsonArray("providers") {
                providers.forEach { p ->
                    addJsonObject {
                        providerPayloadFields(p)()
                        // updated_at carries createdAt in epoch milliseconds, because createdAt is
                        // set from System.currentTimeMillis when providers are created.
                        put("updated_at", p.createdAt)
                    }
                }
            }
        }
        val request = Request.Builder()
            .url("${apiBaseURL()}/v1/sync/providers/$deviceID")
            .post(payloadJson.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A non-2xx reply is only logged and the function still returns normally. Callers get no
        // signal that the push failed.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w("AkiSync", "Provider push failed code=${response.code}")
            }
        }
    }

    // Pulls the cloud provider list and imports entries with no local match under their sync key.
    // For existing matches it only fills in missing credentials. Then it pushes the merged local
    // list back. Returns the number of providers created locally, or 0 on any failure.
    suspend fun pullMergeAndPushProviders(deviceID: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                val json = Json { ignoreUnknownKeys = true }
                val request = Request.Builder()
                    .url("${apiBaseURL()}/v1/sync/providers/$deviceID")
                    .get()
                    .build()
                // On a non-2xx pull, the function returns before reaching pushProvidersToCloud. A
                // failed read therefore never replaces the cloud list with the local one.
                val body = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("AppSync", "Provider pull failed code=${response.code}; cloud list was not replaced")
                        return@withContext 0
                    }
                    response.body?.string()
                }
                // A null body leaves payload null, so the merge is skipped but the push still
                // runs.
                val payload = body?.let { json.parseToJsonElement(it).jsonObject }

                var imported = 0
                if (payload != null) {
                    val existing = dao.getAllProviders().first()
                    // The map is mutable so that a provider imported in this loop is found again
                    // if the same cloud payload lists it twice.
                    val existingByLegacySyncKey = existing.associateBy { providerSyncKey(it) }.toMutableMap()
                    val cloudProviders = payload["providers"]?.jsonArray ?: emptyList()

                    for (element in cloudProviders) {
                        val provider = element.jsonObject
                        // Entries without source_kind are skipped. The kind is lowercased, so
                        // "XTREAM" is accepted and stored as "xtream".
                        val rawType = provider["source_kind"]?.jsonPrimitive?.content ?: continue
                        val type = rawType.lowercase()
                        val endpointUrl = provider["endpoint"]?.jsonPrimitive?.content?.trim().orEmpty()
                        // Endpoints that are not cloud-syncable and kinds outside the four listed
                        // are skipped before any credential or database write.
                        if (!CrossPlatformParityPolicy.isCloudSyncableProviderEndpoint(endpointUrl)) continue
                        if (type !in setOf("xtream", "m3u", "xmltv", "stalker")) continue

                        val username = provider["username_hint"]?.jsonPrimitive?.contentOrNull
                        val password = provider["password"]?.jsonPrimitive?.contentOrNull
                        // The cloud key is built from username_hint only, matching what
                        // providerSyncKey gives locally when usernameHint is set.
                        val legacySyncKey = CrossPlatformParityPolicy.providerSyncKey(type, endpointUrl, username)
                        val matching = existingByLegacySyncKey[legacySyncKey]
                        if (matching != null) {
                            // A local provider already exists; only fill in credentials it is missing.
                            if (type == "stalker") {
                                val storedCredentials = credentialStore?.loadStalkerCredentials(matching.id)
                                if (storedCredentials == null) {
                                    credentialStore?.saveStalkerCredentials(
                                        matching.id,
                                        StalkerDeviceCredentials(macAddress = username.orEmpty(), password = password),
                                    )
                                }
                            } else {
                                val storedPassword = credentialStore?.load(matching.id)
                                if (storedPassword.isNullOrBlank()) {
                                    if (!password.isNullOrBlank()) {
                                        credentialStore?.save(matching.id, password)
                                    }
                                }
                            }
                            continue
                        }

                        // A new local id is generated instead of reusing any cloud identifier. The
                        // credentials are written before the provider row is inserted.
                        val providerId = UUID.randomUUID().toString()
                        if (type == "stalker") {
                            credentialStore?.saveStalkerCredentials(
                                providerId,
                                StalkerDeviceCredentials(macAddress = username.orEmpty(), password = password),
                            )
                        } else {
                            credentialStore?.save(providerId, password)
                        }
                        val name = provider["name"]?.jsonPrimitive?.contentOrNull
                        val providerEntity = ProviderEntity(
                            id = providerId,
                            name = name?.takeIf { it.isNotBlank() } ?: type.uppercase(),
                            sourceKind = type,
                            endpoint = endpointUrl,
                            username = username,
                            // The password is kept on the entity only when no credential store is available.
                            password = password?.takeIf { credentialStore == null },
                            usernameHint = username,
                            createdAt = System.currentTimeMillis(),
                        )
                        dao.insertProvider(providerEntity)
                        existingByLegacySyncKey[legacySyncKey] = providerEntity
                        imported += 1
                    }
                }

                // The push runs inside the try block. If it throws, the function returns 0 even
                // though providers may already have been imported above.
                pushProvidersToCloud(deviceID)
                imported
            } catch (e: Exception) {
                Log.e("AppSync", "Provider merge failed; preserving local providers", e)
                0
            }
        }
    }

    // This builds the provider part of cloud content ids. Here username is preferred over
    // usernameHint, which is the reverse of providerSyncKey's order.
    private fun cloudProviderId(provider: ProviderEntity): String =
        CloudContentIdentity.provider(
            provider.sourceKind,
            provider.endpoint,
            provider.username ?: provider.usernameHint
        )

    // Converts a local content id into a cloud id. Ids that CloudContentIdentity already parses,
    // or that start with no provider's "<id>-", are returned unchanged. For provider p1,
    // "p1-movie-42" gives raw 42, "p1-series-7-ep-99" gives 99, and "p1-ch-5" gives 5. For M3U
    // providers, a non-blank stream URL replaces the raw part with its digest.
    fun cloudContentID(
        id: String,
        kind: String,
        providers: List<ProviderEntity>,
        streamURL: String = ""
    ): String {
        if (CloudContentIdentity.parse(id) != null) {
            return id
        }
        val provider = providers.firstOrNull { id.startsWith("${it.id}-") } ?: return id
        // Any kind other than movie, series or episode is treated as a channel id with the "-ch-"
        // prefix.
        val raw = when (kind) {
            "movie" -> id.removePrefix("${provider.id}-movie-")
            "series" -> id.removePrefix("${provider.id}-series-")
            "episode" -> id.substringAfterLast("-ep-")
            else -> id.removePrefix("${provider.id}-ch-")
        }
        val rawID = if (provider.sourceKind == "m3u" && streamURL.isNotBlank()) {
            CloudContentIdentity.digest(streamURL)
        } else raw
        return CloudContentIdentity.content(
            cloudProviderId(provider), kind, rawID
        )
    }

    // This reverses cloudContentID for providers known on this device. Unparseable ids, ids for
    // unknown providers, and all M3U ids are returned as they are, because an M3U raw part may be
    // a stream-URL digest rather than a local id.
    fun localHistoryID(
        id: String,
        parentID: String?,
        providers: List<ProviderEntity>
    ): String {
        val content = CloudContentIdentity.parse(id)
            ?: return id
        val provider = providers.firstOrNull { cloudProviderId(it) == content.provider } ?: return id
        if (provider.sourceKind == "m3u") return id
        val providerID = provider.id
        // For provider p1: movie 42 gives "p1-movie-42" and a non-stalker episode 99 gives
        // "p1-ep-99". A stalker episode needs its parent series. A parent of "p1-series-7" or its
        // cloud form gives "p1-series-7-ep-99". With no parent, the cloud id is kept.
        return when (content.kind) {
            "movie" -> "$providerID-movie-${content.rawID}"
            "series" -> "$providerID-series-${content.rawID}"
            "episode" -> {
                if (provider.sourceKind != "stalker") "$providerID-ep-${content.rawID}"
                else parentID?.let {
                    val seriesID = CloudContentIdentity.parse(it)?.rawID
                        ?: it.removePrefix("$providerID-series-")
                    "$providerID-series-$seriesID-ep-${content.rawID}"
                } ?: id
            }
            else -> "$providerID-ch-${content.rawID}"
        }
    }

    // ── History ↔ cloud sync ────────────────────────────────────────────────
    suspend fun syncHistoryWithCloud(deviceID: String): Int = withContext(Dispatchers.IO) {
        try {
            // Only the 50 rows returned by getHistory(50) are pushed, and the same provider list
            // is used to convert every key.
            val history = dao.getHistory(50).first()
            val providers = dao.getAllProviders().first()
            val payloadJson = buildJsonObject {
                putJsonArray("history") {
                    history.forEach { h ->
                        addJsonObject {
                            // For M3U entries the stream URL is passed in here, so the key can be
                            // built from its digest.
                            put("history_key", cloudContentID(h.channelID, h.contentType, providers, h.streamURL))
                            put("name", h.channelName)
                            // The stream URL itself is always sent empty. The pull side therefore
                            // gets a playable URL only from a local row or a YouTube id.
                            put("stream_url", "")
                            put("thumbnail_url", h.thumbnailURL ?: "")
                            put("position_seconds", h.positionSeconds)
                            // Sent in epoch seconds, as the pull reads it.
                            put("recorded_at", h.lastPlayedAt / 1000)
                            // Episode parents are converted as series ids, and other parents use
                            // the entry's own kind. No parent is sent as an empty string.
                            put("parent_id", h.parentID?.let { cloudContentID(it, if (h.contentType == "episode") "series" else h.contentType, providers) } ?: "")
                            put("content_type", h.contentType)
                        }
                    }
                }
            }
            val request = Request.Builder()
                .url("${apiBaseURL()}/v1/sync/history/$deviceID")
                .post(payloadJson.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // Returns the number of items pushed, or 0 when the push failed.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) { Log.d("AkiSync", "History push: synced ${history.size} items"); history.size }
                else { Log.e("AkiSync", "History push failed: ${response.code}"); 0 }
            }
        } catch (e: Exception) {
            Log.e("AkiSync", "Error pushing history to cloud: ${e.message}")
            0
        }
    }

    // One entry of the history pull, in the form syncHistoryWithCloud pushes it. recordedAt is in
    // epoch seconds.
    private data class CloudHistoryRecord(
        val id: String,
        val name: String,
        val streamURL: String,
        val thumbnailURL: String,
        val positionSeconds: Double,
        val recordedAt: Long,
        val parentId: String?,
        val contentType: String
    )

    // GET on the history sync URL answers {"history":[…]}. Entries without a history_key are
    // skipped, and a blank parent_id means none. A non-2xx reply throws.
    private fun pullHistoryFromCloudRaw(deviceID: String): List<CloudHistoryRecord> {
        val request = Request.Builder()
            .url("${apiBaseURL()}/v1/sync/history/$deviceID")
            .get()
            .build()
        val body = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("History pull failed code=${response.code}")
            response.body?.string().orEmpty()
        }
        return Json.parseToJsonElement(body).jsonObject["history"]?.jsonArray.orEmpty().mapNotNull { element ->
            val item = element.jsonObject
            // Every field is read through contentOrNull, so numbers and numeric strings are both
            // accepted. recorded_at "1712.9" becomes 1712 seconds. A missing content_type defaults
            // to "channel".
            fun text(key: String) = item[key]?.jsonPrimitive?.contentOrNull
            CloudHistoryRecord(
                id = text("history_key") ?: return@mapNotNull null,
                name = text("name").orEmpty(),
                streamURL = text("stream_url").orEmpty(),
                thumbnailURL = text("thumbnail_url").orEmpty(),
                positionSeconds = text("position_seconds")?.toDoubleOrNull() ?: 0.0,
                recordedAt = text("recorded_at")?.toDoubleOrNull()?.toLong() ?: 0L,
                parentId = text("parent_id")?.takeIf { it.isNotBlank() },
                contentType = text("content_type") ?: "channel"
            )
        }
    }

    suspend fun pullHistoryFromCloud(deviceID: String): List<com.norronix.app.models.CloudHistoryItem> =
        withContext(Dispatchers.IO) {
            try {
                val providers = dao.getAllProviders().first()
                val items = pullHistoryFromCloudRaw(deviceID)
                items.mapNotNull { cloud ->
                    val id = localHistoryID(cloud.id, cloud.parentId, providers)
                    val local = dao.getHistoryItem(id)
                    // The local row's content type wins over the cloud one when both exist.
                    val type = local?.contentType ?: cloud.contentType
                    // The movie row is looked up only for movie ids in local "-movie-" form. Its
                    // tmdbID and year are copied into the result.
                    val movie = if (type == "movie" && id.contains("-movie-"))
                        dao.getMovieLite(id) else null
                    // The pattern matches "-yt", "-youtube" or "-vid" followed by ".", "_", ":",
                    // "-" or the end, ignoring case. So "abc-yt-xyz" matches and "abc-video" does
                    // not. On a match, the whole local id is used as youTubeID.
                    val youTubeID = id.takeIf {
                        Regex("""(?i)-(?:yt|youtube|vid)(?:[._:-]|$)""")
                            .containsMatchIn(it)
                    }
                    // An entry is dropped when nothing could play it: no local row, no cloud
                    // stream URL, no tmdb id and no YouTube id.
                    val missingWatchable = local == null && cloud.streamURL.isBlank() &&
                        movie?.tmdbID == null && youTubeID == null
                    // Local values take priority field by field. The timestamp is the later of the
                    // local milliseconds and the cloud seconds times 1000, so local 1000000 and
                    // cloud 2000 give 2000000.
                    if (missingWatchable) null else com.norronix.app.models.CloudHistoryItem(
                        id = id,
                        name = local?.channelName ?: cloud.name,
                        streamURL = local?.streamURL ?: cloud.streamURL.ifBlank {
                            youTubeID?.let { "https://www.youtube.com/watch?v=$it" } ?: ""
                        },
                        thumbnailURL = local?.thumbnailURL ?: cloud.thumbnailURL.ifBlank { null },
                        resumeSeconds = local?.positionSeconds ?: cloud.positionSeconds,
                        timestamp = maxOf(local?.lastPlayedAt ?: 0L, cloud.recordedAt * 1000),
                        durationSeconds = null,
                        parentId = local?.parentID ?: cloud.parentId?.let {
                            // The parent is converted with no parent of its own, so a stalker
                            // episode's parent series maps as a series id.
                            localHistoryID(it, null, providers)
                        },
                        isLive = type == "channel",
                        contentType = type,
                        tmdbId = movie?.tmdbID,
                        year = movie?.year,
                        youTubeVideoId = youTubeID
                    )
                }
            } catch (e: Exception) {
                // Any failure, including a non-2xx pull, yields an empty list instead of partial
                // results.
                Log.e("AkiSync", "History pull failed: ${e.message}")
                emptyList()
            }
        }

    // ── Local catalogue

    fun getCachedChannels(): Flow<List<CachedChannelEntity>> = dao.getAllCachedChannels()

    fun getCachedMovies(): Flow<List<CachedMovieEntity>> = dao.getAllCachedMovies()

    fun getCachedSeries(): Flow<List<CachedSeriesEntity>> = dao.getAllCachedSeries()

    fun getCachedGroups(): Flow<List<ChannelGroupEntity>> = dao.getAllCachedGroups()
    
    // ── Settings ────────────────────────────────────────────────────────────

    fun getSettings(): Flow<SettingsEntity?> = dao.getSettings()

    suspend fun updateSettings(settings: SettingsEntity) {
        dao.insertSettings(settings)
    }

    /** Pushes settings to the cloud sync backend. */
    suspend fun pushSettingsToCloud(deviceID: String, settings: SettingsEntity): Int =
        withContext(Dispatchers.IO) { AkiDataMedia.pushSettingsToCloudWork(deviceID, this@DataRepository, settings) }

    suspend fun pullSettingsFromCloud(deviceID: String): SettingsEntity? =
        withContext(Dispatchers.IO) { AkiDataMedia.pullSettingsFromCloudWork(deviceID, this@DataRepository) }

    // Maps the snapshot into cached entities tagged with providerID and inserts groups before
    // channels, movies and series. Empty lists are skipped. Rows missing from the snapshot are not
    // removed here; clearProviderCache deletes them.
    suspend fun saveCatalogToCache(providerID: String, snapshot: CatalogSnapshot) {
        val channels = snapshot.channels.map { 
            CachedChannelEntity(it.id, providerID, it.name, it.groupID, it.streamURL, it.logoURL, it.tvgID) 
        }
        val movies = snapshot.movies.map { 
            CachedMovieEntity(it.id, providerID, it.providerMovieID, it.name, it.categoryID, it.streamURL, it.posterURL, it.backdropURL, it.summary, it.year, it.rating, it.cast) 
        }
        val series = snapshot.series.map { 
            CachedSeriesEntity(it.id, providerID, it.providerSeriesID, it.name, it.categoryID, it.coverURL, it.summary, it.cast) 
        }
        val groups = snapshot.groups.map { 
            ChannelGroupEntity(it.id, providerID, it.name) 
        }

        if (groups.isNotEmpty()) dao.insertGroups(groups)
        if (channels.isNotEmpty()) {
            dao.insertChannels(channels)
        }
        if (movies.isNotEmpty()) {
            dao.insertMovies(movies)
        }
        if (series.isNotEmpty()) {
            dao.insertSeries(series)
        }
    }

    /**
     * Refreshes a provider's catalogue under a per-provider mutex. Returns null
     * when a sync for the same provider is already running.
     */
    suspend fun refreshProvider(provider: ProviderEntity): CatalogSnapshot? {
        // tryLock does not suspend, so a second refresh for the same provider returns null at once
        // instead of waiting. Refreshes for different providers use different mutexes and can run
        // together.
        val mutex = syncMutexFor(provider.id)
        // Reject duplicate concurrent syncs for the SAME provider — return null immediately.
        if (!mutex.tryLock()) {
            Log.w(
                "AkiData",
                "Sync already in progress for provider=${provider.id} — skipping duplicate sync request"
            )
            return null
        }
        // The id is added only after the lock is held, so syncingProviders lists just the
        // refreshes that are actually running.
        _syncingProviders.update { it + provider.id }
        return try {
            doRefreshProvider(provider)
        } finally {
            // The finally block runs on success, exception and cancellation, so the id is removed
            // and the lock released in every case.
            _syncingProviders.update { it - provider.id }
            mutex.unlock()
        }
    }

    /**
     * Deletes the cached EPG, channels, movies, series and groups of [providerID].
     */
    suspend fun clearProviderCache(providerID: String): Int = withContext(Dispatchers.IO) {
        // These are five separate dao calls. If one throws, the tables after it keep their rows.
        dao.deleteEPGByProvider(providerID)
        dao.deleteChannelsByProvider(providerID)
        dao.deleteMoviesByProvider(providerID)
        dao.deleteSeriesByProvider(providerID)
        dao.deleteGroupsByProvider(providerID)
        Log.i("AkiData", "Cleared cached catalogue and EPG for provider=$providerID")
    }

    // This is called only from refreshProvider, so it always runs while the provider's mutex is
    // held.
    private suspend fun doRefreshProvider(provider: ProviderEntity): CatalogSnapshot? =
        withContext(Dispatchers.IO) { AkiDataMedia.doRefreshProviderWork(provider, this@DataRepository) }

    /**
     * Fetches the details of [movie].
     */
    suspend fun fetchMovieDetails(provider: ProviderEntity, movie: Movie): Movie = withContext(Dispatchers.IO) { AkiDataMedia.fetchMovieDetailsWork(provider, movie, this@DataRepository) }

    /**
     * Probes the container extension the provider serves for VOD, using
     * [sampleURL], and returns the resolved extension.
     */
    suspend fun probePreferredVODExtension(
        provider: ProviderEntity,
        sampleURL: String
    ): String? = withContext(Dispatchers.IO) {
        // Like the other delegating methods in this class, it runs on the IO dispatcher and hands
        // this repository to the worker, so the worker uses the current httpClient.
        AkiDataMedia.probePreferredVODExtensionWork(provider, sampleURL, this@DataRepository)
    }

    // HEAD first; servers that reject HEAD (405/501) get a one-byte ranged GET.
    internal fun probeMediaURL(url: String): Boolean {
        // A network error on the HEAD request returns false without trying the ranged GET.
        val head = try {
            httpClient.newCall(Request.Builder().url(url).head().build())
                .execute().use { it.code }
        } catch (_: Exception) {
            return false
        }
        // 2xx and 3xx mean reachable. Other codes fail at once, except 405 and 501.
        if (head in 200..399) return true
        if (head != 405 && head != 501) return false

        // For example, HEAD answered 405, then the one-byte GET answered 206 or 200, so the result
        // is true. A 416 or any other code outside 200–399 gives false.
        return try {
            httpClient.newCall(
                Request.Builder()
                    .url(url)
                    .header("Range", "bytes=0-0")
                    .get()
                    .build()
            ).execute().use { it.code in 200..399 }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Fetches the Xtream short EPG for a stream.
     */
    suspend fun getShortEPG(provider: ProviderEntity, streamID: String): List<ProgramEntry> =
        withContext(Dispatchers.IO) { AkiDataMedia.getShortEPGWork(provider, streamID, this@DataRepository) }

    /**
     * Returns cached EPG from 24 hours back to 48 hours ahead, grouped by
     * channel and sorted by start time.
     */
    suspend fun getRecentEPGForAllChannels(providerID: String): Map<String, List<ProgramEntry>> =
        withContext(Dispatchers.IO) {
            // The window is computed in epoch seconds. With now at 1000000, rows are requested
            // between 913600 and 1172800. They are then converted, grouped per channel and sorted
            // by start time.
            val nowEpoch = System.currentTimeMillis() / 1000
            val windowStart = nowEpoch - 24 * 3600
            val windowEnd = nowEpoch + 48 * 3600
            dao.getRecentEPGForAllChannels(providerID, windowStart, windowEnd)
                .groupBy { it.channelID }
                .mapValues { (_, programs) -> programs.map { it.toModel() }.sortedBy { it.startDateEpoch } }
        }

    /**
     * Searches cached EPG programmes matching [query], relative to the current time.
     */
    suspend fun searchPrograms(query: String): List<ProgramEntry> =
        withContext(Dispatchers.IO) {
            // The current epoch seconds value is handed to the dao query together with the search
            // text, and the matching rows are converted to ProgramEntry.
            val nowEpoch = System.currentTimeMillis() / 1000
            dao.searchPrograms(query, nowEpoch).map { it.toModel() }
        }

    /**
     * Fetches the seasons and episodes of a single series.
     */
    suspend fun fetchSeriesDetails(provider: ProviderEntity, seriesID: String): List<Season> =
        withContext(Dispatchers.IO) { AkiDataMedia.fetchSeriesDetailsWork(provider, this@DataRepository, seriesID) }

    /**
     * Refreshes EPG data for a provider.
     */
    suspend fun refreshEPG(provider: ProviderEntity): Int =
        withContext(Dispatchers.IO) { AkiDataMedia.refreshEPGWork(provider, this@DataRepository) }

    /**
     * Checks the authentication status of a provider.
     */
    suspend fun checkProviderConnectionStatus(provider: ProviderEntity): XtreamAuthStatus = withContext(Dispatchers.IO) { AkiDataMedia.checkProviderConnectionStatusWork(provider, this@DataRepository) }

    /**
     * Resolves a Stalker stream link to a playable URL.
     */
    suspend fun resolveStalkerStreamUrl(rawUrl: String): String =
        withContext(Dispatchers.IO) { AkiDataMedia.resolveStalkerStreamUrlWork(rawUrl, this@DataRepository) }
}
