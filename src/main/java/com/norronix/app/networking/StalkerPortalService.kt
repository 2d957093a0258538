/*
 * Talks to a set-top-box style portal over HTTP. Every request made here goes through
 * executeAction, which adds type, action and parameters as query parameters, sends the MAC and an
 * optional session token as cookies, retries failures and returns parsed JSON. ensureHandshake
 * gets that token once per provider, portal and MAC and keeps it in a companion map shared by all
 * instances. Catalog methods page through get_ordered_list with fetchCategoryItems and dedupe by
 * id. Parsers give each item a norronix-stalker placeholder URL carrying the portal cmd, which
 * resolvePlaybackURL later turns into a playable URL through create_link.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.ConnectionUsageMessage
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.StalkerLiveCategory
import com.norronix.app.security.ProviderCredentialStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client resolves hosts through SessionCachedDns. A caller-supplied client carries
 * every request of this instance instead. credentialStore supplies the MAC address used by
 * fetchSeriesDetails and resolvePlaybackURL.
 */
class StalkerPortalService(
    internal val credentialStore: ProviderCredentialStore,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(SessionCachedDns())
        .build()
) {
    /**
     * Used only by executeAction's parseToJsonElement. isLenient lets loosely formatted bodies,
     * such as ones with unquoted strings, still parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    companion object {
        /**
         * Number of categories in a row the portal leaves unanswered before fetchPaginatedMovies
         * or fetchPaginatedSeries stops early.
         */
        private const val CIRCUIT_BREAKER_THRESHOLD = 5
        /**
         * Sent as the User-Agent header on every request built in executeAction.
         */
        const val USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG250 stbapp ver: 4 rev: 2721 Mobile Safari/533.3"
        /**
         * Session tokens keyed by "providerID|portalUrl|mac". As a companion member it is shared
         * across all service instances, and ConcurrentHashMap lets concurrent handshakes read and
         * write it.
         */
        private val tokenCache = java.util.concurrent.ConcurrentHashMap<String, String>()

        fun normalizePortalEndpoint(rawUrl: String): String {
            val trimmed = rawUrl.trim()
            val parsedUrl = trimmed.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid Stalker URL: $trimmed")
            val pathSegments = parsedUrl.pathSegments.filter { it.isNotEmpty() }.toMutableList()

            // Both of the function's own outputs match this test, so normalizing an already
            // normalized endpoint returns it unchanged.
            if (pathSegments.takeLast(2) == listOf("server", "load.php") || pathSegments.lastOrNull() == "portal.php") {
                return parsedUrl.toString()
            }

            val builder = parsedUrl.newBuilder()
            // indexOfLast picks the deepest stalker_portal folder, and every segment after it,
            // such as c, is discarded.
            val portalFolderIndex = pathSegments.indexOfLast { it.equals("stalker_portal", ignoreCase = true) }

            if (portalFolderIndex >= 0) {
                val baseSegments = pathSegments.subList(0, portalFolderIndex + 1)
                val newSegments = baseSegments + listOf("server", "load.php")
                builder.encodedPath("/${newSegments.joinToString("/")}")
            } else {
                // A trailing c folder is replaced rather than kept, so host/x/c gives
                // host/x/portal.php, while host/x gives host/x/portal.php as well.
                if (pathSegments.lastOrNull()?.equals("c", ignoreCase = true) == true) {
                    pathSegments.removeAt(pathSegments.lastIndex)
                }
                pathSegments.add("portal.php")
                builder.encodedPath("/${pathSegments.joinToString("/")}")
            }

            return builder.build().toString()
        }

        fun createPlaceholderUrl(providerID: String, kind: String, contentID: String, cmd: String?): String {
            val encodedCmd = cmd?.let { java.net.URLEncoder.encode(it, "UTF-8") }
            return "norronix-stalker://$providerID/$kind/$contentID?cmd=${encodedCmd ?: ""}"
        }
    }

    /**
     * Fetches full catalog categories from Stalker/Ministra portal.
     */
    suspend fun fetchCatalog(
        providerID: String,
        portalURL: String,
        onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)? = null
    ): CatalogSnapshot {
        // Moves the work to Dispatchers.IO, the dispatcher meant for blocking calls like the
        // synchronous requests in executeAction. This instance is passed on together with the
        // progress callback.
        return withContext(Dispatchers.IO) {
            fetchCatalogSnapshot(providerID, portalURL, this@StalkerPortalService, onProgressSnapshot)
        }
    }

    /**
     * Fetches all VOD movies from Stalker portal across paginated category endpoints.
     */
    internal suspend fun fetchPaginatedMovies(
        portalUrl: String,
        mac: String,
        token: String?,
        providerID: String,
        categories: List<ChannelGroup>,
        onBatchUpdate: (suspend (List<Movie>) -> Unit)? = null
    ): List<Movie> {
        // Collects results only on the per-category path; the wildcard path returns its own list.
        val allMovies = ArrayList<Movie>()
        // Shared by the wildcard request and every category request, so a movie listed in several
        // categories is kept once, under the first category that returned it.
        val seenIds = mutableSetOf<String>()
        // Category "*" asks for all VOD items in one paged listing, and its progress is forwarded
        // page by page. orEmpty turns an unanswered wildcard into an empty list, so the
        // per-category loop then runs.
        val wildcardMovies = fetchCategoryItems<Movie>(
            portalUrl = portalUrl, mac = mac, token = token, providerID = providerID, categoryId = "*",
            type = "vod", seenIds = seenIds, idSelector = { it.id }, parser = { parseMovies(providerID, it) },
            onProgress = { items -> onBatchUpdate?.invoke(items) }
        ).orEmpty()
        // A non-empty wildcard result wins outright. With no categories there is nothing else to
        // try, so the empty list is returned as is.
        if (wildcardMovies.isNotEmpty() || categories.isEmpty()) {
            android.util.Log.i("AkiStalker", "VOD Movies Complete via wildcard: Parsed ${wildcardMovies.size} movies.")
            return wildcardMovies
        }

        // Fetch categories one by one; give up after too many consecutive unanswered categories
        var consecutiveEmpty = 0
        for ((index, cat) in categories.withIndex()) {
            // Strips the vod_cat_ prefix that parseMovies also puts on category ids; ids without
            // it pass unchanged.
            val catID = cat.id.removePrefix("vod_cat_")
            // Skipped entries neither reset nor raise the unanswered-category count, but their
            // position still counts in the processed figure.
            if (catID == "*") continue
            // Each category is fetched without page progress. Its new items reach onBatchUpdate
            // only through the periodic snapshots below.
            val catMovies = fetchCategoryItems<Movie>(
                portalUrl = portalUrl, mac = mac, token = token, providerID = providerID,
                categoryId = catID, type = "vod", seenIds = seenIds,
                idSelector = { it.id }, parser = { parseMovies(providerID, it) },
                onProgress = null
            )
            // Only a category the portal did not answer (null) counts; an empty one, or one whose
            // items all appeared earlier, resets the count. CIRCUIT_BREAKER_THRESHOLD (5) such
            // categories in a row stop the sync, handing the partial list to onBatchUpdate before
            // returning.
            if (catMovies == null) {
                consecutiveEmpty++
                if (consecutiveEmpty >= CIRCUIT_BREAKER_THRESHOLD) {
                    android.util.Log.e("AkiStalker", "Portal unreachable — aborting VOD movie sync; saving ${allMovies.size} movies.")
                    onBatchUpdate?.invoke(allMovies.toList())
                    return allMovies
                }
            } else {
                allMovies.addAll(catMovies)
                consecutiveEmpty = 0
            }
            // Example: with 25 categories and none skipped, snapshots go out after the 10th, 20th
            // and 25th. Skipped "*" entries still occupy an index.
            val processed = index + 1
            if (processed % 10 == 0 || index == categories.lastIndex) {
                android.util.Log.i("AkiStalker", "VOD Movies progress: [$processed/${categories.size}] categories processed (Total unique movies: ${allMovies.size})")
                onBatchUpdate?.invoke(allMovies.toList())
            }
        }
        // Holds every unique movie gathered from the categories, in category order.
        return allMovies
    }

    /**
     * Same two-stage strategy as fetchPaginatedMovies, for type series with parseSeries and the
     * series_cat_ prefix. seenIds likewise keeps each series once across all categories.
     */
    internal suspend fun fetchPaginatedSeries(
        portalUrl: String,
        mac: String,
        token: String?,
        providerID: String,
        categories: List<ChannelGroup>,
        onBatchUpdate: (suspend (List<Series>) -> Unit)? = null
    ): List<Series> {
        val allSeries = ArrayList<Series>()
        val seenIds = mutableSetOf<String>()
        val wildcardSeries = fetchCategoryItems<Series>(
            portalUrl = portalUrl, mac = mac, token = token, providerID = providerID, categoryId = "*",
            type = "series", seenIds = seenIds, idSelector = { it.id }, parser = { parseSeries(providerID, it) },
            onProgress = { items -> onBatchUpdate?.invoke(items) }
        ).orEmpty()
        // When the wildcard is unanswered and there are no categories, an empty list comes back
        // here, not an error.
        if (wildcardSeries.isNotEmpty() || categories.isEmpty()) {
            android.util.Log.i("AkiStalker", "VOD Series Complete via wildcard: Parsed ${wildcardSeries.size} series.")
            return wildcardSeries
        }

        // Fetch categories one by one; give up after too many consecutive unanswered categories
        var consecutiveEmpty = 0
        for ((index, cat) in categories.withIndex()) {
            // Bare category ids are sent, as with movies.
            val catID = cat.id.removePrefix("series_cat_")
            if (catID == "*") continue
            val catSeries = fetchCategoryItems<Series>(
                portalUrl = portalUrl, mac = mac, token = token, providerID = providerID,
                categoryId = catID, type = "series", seenIds = seenIds,
                idSelector = { it.id }, parser = { parseSeries(providerID, it) },
                onProgress = null
            )
            // Same rule as for movies: only categories the portal did not answer count.
            if (catSeries == null) {
                consecutiveEmpty++
                if (consecutiveEmpty >= CIRCUIT_BREAKER_THRESHOLD) {
                    android.util.Log.e("AkiStalker", "Portal unreachable — aborting VOD series sync; saving ${allSeries.size} series.")
                    onBatchUpdate?.invoke(allSeries.toList())
                    return allSeries
                }
            } else {
                allSeries.addAll(catSeries)
                consecutiveEmpty = 0
            }
            val processed = index + 1
            // Snapshots after every tenth position and at the last one, as for movies.
            if (processed % 10 == 0 || index == categories.lastIndex) {
                android.util.Log.i("AkiStalker", "VOD Series progress: [$processed/${categories.size}] categories processed (Total unique series: ${allSeries.size})")
                onBatchUpdate?.invoke(allSeries.toList())
            }
        }
        return allSeries
    }

    /**
     * Pages through get_ordered_list for one category and returns the items whose ids were not yet
     * in seenIds. It returns null when the portal never answered. Paging stops when the item
     * offset reaches the reported total, when the total is zero, after three empty pages in a row,
     * or after maxPages pages. seenIds is changed here, which is how callers dedupe across
     * categories.
     */
    private suspend fun <T> fetchCategoryItems(
        portalUrl: String,
        mac: String,
        token: String?,
        providerID: String,
        categoryId: String,
        type: String,
        seenIds: MutableSet<String>,
        idSelector: (T) -> String,
        parser: (kotlinx.serialization.json.JsonElement) -> List<T>,
        onProgress: (suspend (items: List<T>) -> Unit)? = null
    ): List<T>? {
        val allItems = mutableListOf<T>()
        // Counts every item received, duplicates included, so it can be compared with the portal's
        // total.
        var offset = 0
        // The same page size is sent under three parameter names in queryParams.
        val batchSize = 1000
        var page = 1
        var consecutiveEmptyPages = 0
        // Int.MAX_VALUE means no total is known yet. The loop then runs until empty pages stop it,
        // and the final null check uses this value to tell whether a total ever arrived.
        var totalItems = Int.MAX_VALUE

        // Hard backstop against a portal that ignores pagination (or keeps
        // returning items forever).
        val maxPages = 10_000

        while (offset < totalItems && consecutiveEmptyPages < 3) {
            // Pages are requested by number p, starting at 1; offset itself is never sent.
            val queryParams = mapOf(
                "category" to categoryId,
                "p" to page.toString(),
                "max_page_items" to batchSize.toString(),
                "per_page" to batchSize.toString(),
                "limit" to batchSize.toString()
            )

            // Retry failed or empty pages before treating the page as empty.
            // Three consecutive empty pages end the category.
            var batch: List<T> = emptyList()
            // Up to three attempts, each of which executeAction may retry on its own. The waits
            // are 2 s after the first attempt and 5 s after the second. An empty batch is retried
            // as well, unless the total shows the category is done.
            for (attempt in 1..3) {
                try {
                    val element = executeAction(
                        portalUrl = portalUrl,
                        mac = mac,
                        token = token,
                        type = type,
                        action = "get_ordered_list",
                        params = queryParams
                    )
                    if (element is JsonObject) {
                        val js = element["js"] as? JsonObject
                        // The total is read from js.total_items, js.total, then the top-level
                        // total_items and total. A negative or unparsable value keeps the previous
                        // total.
                        val totalVal = js?.get("total_items") ?: js?.get("total")
                            ?: element["total_items"] ?: element["total"]
                        val extracted = parseInt(totalVal)
                        if (extracted != null && extracted >= 0) {
                            totalItems = extracted
                        }
                    }
                    batch = parser(element)
                    // Retrying stops on items, on a zero total, or once offset has reached the
                    // total, where an empty page is expected.
                    if (batch.isNotEmpty() || totalItems == 0 || offset >= totalItems) break
                } catch (e: Exception) {
                    // Any exception, including a connection-limit IOException from executeAction,
                    // is only logged here. After the third failure the page counts as empty.
                    android.util.Log.w("AkiStalker", "$type category $categoryId page $page attempt $attempt failed: ${e.message}")
                }
                if (attempt < 3) {
                    try { Thread.sleep(if (attempt == 1) 2000 else 5000) } catch (_: Exception) {}
                }
            }

            // A reported total of zero ends the category at once. The result is then an empty list
            // rather than null, since a total was given.
            if (totalItems == 0) break

            // An empty page advances p without moving offset, and three in a row end the loop.
            if (batch.isEmpty()) {
                consecutiveEmptyPages++
                page++
                continue
            }

            // seenIds.add keeps an item only when its id is new and records it at once, so
            // duplicates within one page are dropped too. Example: batch ids [1, 2, 2] with
            // seenIds {1} keep a single 2.
            val distinctBatch = batch.filter { item ->
                val itemId = idSelector(item)
                seenIds.add(itemId)
            }

            // Grows by the raw batch size. Example: with a total of 2500, pages of 1000, 1000 and
            // 500 items bring offset to 2500, and the loop ends after page 3.
            offset += batch.size
            allItems.addAll(distinctBatch)
            consecutiveEmptyPages = 0
            // onProgress gets a copy of everything kept so far in this category, not just this
            // page.
            onProgress?.invoke(allItems.toList())

            // Caps the loop even when the portal keeps sending items and never reports a total.
            if (page >= maxPages) break
            page++

            // Short pause between pages
            try {
                Thread.sleep(200)
            } catch (e: Exception) {
            }
        }
        // Null when the portal never reported a total nor sent an item: it did not answer.
        return allItems.takeIf { offset > 0 || totalItems != Int.MAX_VALUE }
    }

    /**
     * Loads the episodes of one series and groups them into seasons, sorted by season number and
     * then by episode number. It handshakes or reuses the cached token, tries get_episodes, and
     * falls back to get_ordered_list only when the first call yields no objects. Missing
     * credentials throw IllegalStateException, and a failing fallback request propagates.
     */
    suspend fun fetchSeriesDetails(providerID: String, portalURL: String, seriesID: String): List<Season> {
        return withContext(Dispatchers.IO) {
            val creds = credentialStore.loadStalkerCredentials(providerID)
                ?: throw IllegalStateException("Missing credentials for Stalker provider $providerID")

            val portalUrl = normalizePortalEndpoint(portalURL)
            // A null token is allowed; executeAction then sends only the mac cookie.
            val token = ensureHandshake(providerID, portalUrl, creds.macAddress)

            // 1. Try lightweight get_episodes endpoint first, sending the ID as both
            //    `movie_id` and `series_id`.
            var jsList: List<JsonObject> = emptyList()
            try {
                val episodesParams = mapOf("movie_id" to seriesID, "series_id" to seriesID)
                val fastEl = executeAction(portalUrl, creds.macAddress, token, "series", "get_episodes", episodesParams)
                jsList = extractJsonList(fastEl)
            } catch (e: Exception) {
                android.util.Log.w("AkiStalker", "get_episodes failed for $seriesID: ${e.message}; falling back to get_ordered_list")
            }

            // 2. Fallback to standard get_ordered_list if fast detail query fails or is empty
            if (jsList.isEmpty()) {
                // Only the part before the first ':' is sent as movie_id, with season and episode
                // ids 0. Example: "55:3" queries movie_id 55.
                val queryId = if (seriesID.contains(":")) seriesID.substringBefore(":") else seriesID
                val orderedParams = mapOf("movie_id" to queryId, "season_id" to "0", "episode_id" to "0")
                val el = executeAction(portalUrl, creds.macAddress, token, "series", "get_ordered_list", orderedParams)
                jsList = extractJsonList(el)
            }

            android.util.Log.i("AkiStalker", "fetchSeriesDetails extracted ${jsList.size} items for series $seriesID (baseID=${if (seriesID.contains(":")) seriesID.substringBefore(":") else seriesID})")

            // Insertion-ordered map that groups episodes by season until the final sort.
            val seasonsMap = mutableMapOf<Int, MutableList<Episode>>()
            for ((index, obj) in jsList.withIndex()) {
                // 1-based position in the reply, used as the episode number when the object
                // carries none.
                val fallbackEpisodeNum = index + 1
                // A missing cmd becomes an empty string, which also sends the entry to the
                // single-episode branch below.
                val cmd = safeString(obj["cmd"]) ?: safeString(obj["command"]) ?: ""

                // Entries with neither id nor movie_id are skipped, but they still advance the
                // fallback numbering.
                val episodeId = safeString(obj["id"]) ?: safeString(obj["movie_id"]) ?: continue

                val seasonVal = obj["season"] ?: obj["season_number"]
                // Season comes from season or season_number. Failing that, it is the part after
                // the last ':' of a composite episode id read as an int, else season 1.
                // Id "55:3" with no season field gives season 3; a plain id "553" gives season 1.
                val season = parseInt(seasonVal) ?: episodeId.substringAfterLast(":", "").toIntOrNull() ?: 1

                val seriesVal = obj["series"]
                // An entry with a cmd and a non-empty series array stands for several episodes
                // that share that cmd.
                if (seriesVal is kotlinx.serialization.json.JsonArray && seriesVal.isNotEmpty() && cmd.isNotEmpty()) {
                    // Flatten individual episode numbers out of generic series arrays (e.g. [1, 2])
                    for ((arrIndex, arrElement) in seriesVal.withIndex()) {
                        // A non-numeric element falls back to its 1-based position in the array.
                        val epNum = parseInt(arrElement) ?: (arrIndex + 1)
                        // The episode number is appended to the entry id, and the placeholder URL
                        // carries this composite id. Example: entry 77 with series [1, 2] gives
                        // 77:1 and 77:2, and Episode ids such as S-ep-77:1 for series S.
                        val flattenedEpisodeId = "$episodeId:$epNum"
                        val epUrl = createPlaceholderUrl(providerID, "episode", flattenedEpisodeId, cmd)
                        val epObj = Episode(
                            id = "$seriesID-ep-$flattenedEpisodeId",
                            providerEpisodeID = flattenedEpisodeId,
                            title = "Episode $epNum",
                            seasonNumber = season,
                            episodeNumber = epNum,
                            streamURL = epUrl
                        )
                        seasonsMap.getOrPut(season) { mutableListOf() }.add(epObj)
                    }
                } else {
                    // A scalar series value is tried first. An array series without a cmd parses
                    // to null here and falls through to episode, then episode_num, then the
                    // position.
                    val episodeNum = parseInt(obj["series"]) ?: parseInt(obj["episode"]) ?: parseInt(obj["episode_num"]) ?: fallbackEpisodeNum
                    val name = safeString(obj["name"]) ?: safeString(obj["title"]) ?: "Episode $episodeNum"
                    val episodeUrl = createPlaceholderUrl(providerID, "episode", episodeId, cmd)

                    val episode = Episode(
                        id = "$seriesID-ep-$episodeId",
                        providerEpisodeID = episodeId,
                        title = name,
                        seasonNumber = season,
                        episodeNumber = episodeNum,
                        streamURL = episodeUrl
                    )
                    seasonsMap.getOrPut(season) { mutableListOf() }.add(episode)
                }
            }

            // Convert to list of Seasons sorted by season number
            val seasons = seasonsMap.map { (seasonNum, episodes) ->
                Season(
                    id = "${seriesID}_s$seasonNum",
                    seasonNumber = seasonNum,
                    name = "Season $seasonNum",
                    episodes = episodes.sortedBy { it.episodeNumber }
                )
            }.sortedBy { it.seasonNumber }

            android.util.Log.i("AkiStalker", "Parsed ${seasons.size} total seasons for series $seriesID")
            // Empty when neither request yielded objects with an id.
            seasons
        }
    }

    /**
     * Generates a stream URL from a Stalker cmd.
     */
    suspend fun resolvePlaybackURL(providerID: String, portalURL: String, kind: String, contentID: String, rawCmd: String): String {
        return withContext(Dispatchers.IO) {
            val creds = credentialStore.loadStalkerCredentials(providerID)
                ?: throw IllegalStateException("Missing credentials for Stalker provider $providerID")

            val portalUrl = normalizePortalEndpoint(portalURL)
            val token = ensureHandshake(providerID, portalUrl, creds.macAddress)

            // A cmd that begins with % is taken as still URL-encoded and decoded once; any other
            // cmd is used as given.
            val cmd = if (rawCmd.startsWith("%")) {
                java.net.URLDecoder.decode(rawCmd, "UTF-8")
            } else {
                rawCmd
            }

            android.util.Log.i("AkiStalker", "Resolving playback URL: provider=$providerID kind=$kind cmd=$cmd")

            // Only live_channel maps to itv; movies, episodes and any other kind use vod.
            val type = if (kind == "live_channel") "itv" else "vod"
            // For episodes, `contentID` may be the composite `id:episodeNumber` (see
            // `fetchSeriesDetails`); `create_link` gets only the trailing episode index.
            val seriesForLink = if (kind == "episode") {
                if (contentID.contains(":")) contentID.substringAfterLast(":") else contentID
            } else {
                "0"
            }
            
            // Non-episodes send series 0, and the last three flags always carry fixed values.
            val params = mapOf(
                "cmd" to cmd,
                "series" to seriesForLink,
                "forced_storage" to "undefined",
                "disable_ad" to "0",
                "download" to "0"
            )

            val responseElement = executeAction(portalUrl, creds.macAddress, token, type, "create_link", params)

            // Check for error messages from portal
            if (responseElement is JsonObject) {
                // Looks for a connection-limit message in the top-level object and in js and data
                // objects, under error, message and error_msg. A match ends resolution with an
                // IOException instead of a URL.
                val possiblePayloads = listOfNotNull(
                    responseElement,
                    responseElement["js"] as? JsonObject,
                    responseElement["data"] as? JsonObject
                )
                for (resObj in possiblePayloads) {
                    for (key in listOf("error", "message", "error_msg")) {
                        // Missing or non-primitive values become empty strings before the check.
                        val errVal = (resObj[key] as? JsonPrimitive)?.content.orEmpty()
                        if (ConnectionUsageMessage.isLimitError(errVal)) {
                            throw IOException("Provider connection limit reached.")
                        }
                    }
                }
            }

            var resolvedCmd: String? = null
            if (responseElement is JsonObject) {
                val jsElement = responseElement["js"]
                // The link is read from js when js is an object, otherwise from the top level,
                // taking cmd before url.
                val payloadObj = if (jsElement is JsonObject) jsElement else responseElement
                // jsonPrimitive throws when cmd or url is an object or array, and that exception
                // leaves this method.
                resolvedCmd = payloadObj["cmd"]?.jsonPrimitive?.contentOrNull
                    ?: payloadObj["url"]?.jsonPrimitive?.contentOrNull
                if (!resolvedCmd.isNullOrEmpty()) {
                    // Strips any player prefix and trailing options, so only the URL remains.
                    resolvedCmd = extractRealUrl(resolvedCmd)
                }
            }

            // The catalog cmd, reduced the same way, is both the source for the repair and the
            // fallback when create_link yields nothing.
            val originalCatalogUrl = extractRealUrl(cmd)
            if (!resolvedCmd.isNullOrBlank()) {
                val repaired = repairEmptyStream(resolvedCmd, originalCatalogUrl)
                if (repaired != null) {
                    resolvedCmd = repaired
                    android.util.Log.w("AkiStalker", "Repaired empty stream query parameter in resolved URL using catalog URL")
                }
            }

            // The fallback can itself be empty when the catalog cmd was empty.
            val finalResolved = when {
                resolvedCmd.isNullOrBlank() -> {
                    android.util.Log.w("AkiStalker", "Portal create_link did not return URL; falling back to catalog URL")
                    originalCatalogUrl
                }
                else -> resolvedCmd
            }

            android.util.Log.i("AkiStalker", "Resolved playable stream URL: $finalResolved")
            finalResolved
        }
    }

    private fun repairEmptyStream(resolvedUrl: String, catalogUrl: String): String? {
        try {
            val uri = android.net.Uri.parse(catalogUrl)
            val streamId = uri.getQueryParameter("stream")
            if (!streamId.isNullOrBlank() && (resolvedUrl.contains("stream=&") || resolvedUrl.endsWith("stream="))) {
                return resolvedUrl
                    .replace("stream=&", "stream=$streamId&")
                    .replace(Regex("stream=$"), "stream=$streamId")
            }
        } catch (_: Exception) {}
        return null
    }

    private fun extractRealUrl(cmd: String): String {
        var trimmed = cmd.trim()
        val prefixes = listOf("ffmpeg ", "ffrt ", "fplay ")
        for (prefix in prefixes) {
            if (trimmed.startsWith(prefix, ignoreCase = true)) {
                trimmed = trimmed.substring(prefix.length).trim()
            }
        }
        val spaceIndex = trimmed.indexOf(" ")
        if (spaceIndex > 0 && trimmed.startsWith("http", ignoreCase = true)) {
            trimmed = trimmed.substring(0, spaceIndex)
        }
        return trimmed
    }

    internal suspend fun ensureHandshake(providerID: String, portalUrl: String, mac: String): String? {
        // Tokens are held per provider, portal and MAC in the companion and shared by all
        // instances; executeAction drops one that the portal refuses.
        val cacheKey = "$providerID|$portalUrl|$mac"
        val cachedToken = tokenCache[cacheKey]
        if (cachedToken != null) {
            android.util.Log.i("AkiStalker", "Reusing cached authentication token for provider=$providerID")
            return cachedToken
        }

        android.util.Log.i("AkiStalker", "Performing Stalker handshake (stb/handshake)...")
        // The handshake is sent without a token. Its token is read from js.token, else from a
        // top-level token.
        val responseElement = executeAction(portalUrl, mac, null, "stb", "handshake")

        if (responseElement is JsonObject) {
            val token = (responseElement["js"] as? JsonObject)?.get("token")?.jsonPrimitive?.contentOrNull
                ?: responseElement["token"]?.jsonPrimitive?.contentOrNull

            // An empty token counts as missing and is not cached.
            if (!token.isNullOrEmpty()) {
                android.util.Log.i("AkiStalker", "Handshake successful! Stalker token retrieved.")
                tokenCache[cacheKey] = token
                return token
            }
        }

        android.util.Log.w("AkiStalker", "Handshake token missing in initial response; attempting fallback (stb/get_profile)...")
        // get_profile is the second chance, and only its js.token is read.
        val profileBody = executeAction(portalUrl, mac, null, "stb", "get_profile")
        if (profileBody is JsonObject) {
            val token = (profileBody["js"] as? JsonObject)?.get("token")?.jsonPrimitive?.contentOrNull
            if (!token.isNullOrEmpty()) {
                android.util.Log.i("AkiStalker", "Fallback profile request successful! Stalker token retrieved.")
                tokenCache[cacheKey] = token
                return token
            }
        }

        android.util.Log.w("AkiStalker", "No authentication token provided by portal; continuing session without token.")
        // Nothing is cached for a null result, so the next call handshakes again.
        return null
    }

    /**
     * Sends a GET to the portal endpoint and returns the body parsed as JSON, blocking the calling
     * thread. It makes up to maxRetries + 1 attempts and throws the last exception when all of
     * them fail. A non-2xx body is still parsed and returned, except for 429 or 5xx with retries
     * left, or a connection-limit message.
     */
    internal fun executeAction(
        portalUrl: String,
        mac: String,
        token: String?,
        type: String,
        action: String,
        params: Map<String, String> = emptyMap(),
        maxRetries: Int = 3
    ): JsonElement {
        // An unparsable endpoint fails before any attempt and is not retried.
        val urlBuilder = portalUrl.toHttpUrlOrNull()?.newBuilder()
            ?: throw IllegalArgumentException("Bad endpoint $portalUrl")

        // addQueryParameter percent-encodes each value, so a cmd with spaces or slashes arrives
        // intact. The values follow any query already in portalUrl.
        urlBuilder.addQueryParameter("type", type)
        urlBuilder.addQueryParameter("action", action)
        for ((key, value) in params) {
            urlBuilder.addQueryParameter(key, value)
        }

        val finalUrl = urlBuilder.build()
        // The MAC always goes in the mac cookie; st_t is added only for a non-empty token.
        val cookieBuilder = StringBuilder("mac=$mac")
        if (!token.isNullOrEmpty()) {
            cookieBuilder.append("; st_t=$token")
        }

        val request = Request.Builder()
            .url(finalUrl)
            .header("Cookie", cookieBuilder.toString())
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, text/javascript, */*; q=0.01")
            .header("X-Requested-With", "XMLHttpRequest")
            .build()

        var lastException: Exception? = null

        for (attempt in 1..(maxRetries + 1)) {
            try {
                // use closes the response on every path, including the early return and the throws
                // inside it.
                client.newCall(request).execute().use { response ->
                    val rawBody = response.body?.string() ?: ""
                    // An expired or foreign token: the next ensureHandshake handshakes again.
                    if (!token.isNullOrEmpty() && rawBody.contains("Authorization failed", ignoreCase = true)) tokenCache.values.remove(token)
                    if (!response.isSuccessful && ConnectionUsageMessage.isLimitError(rawBody)) {
                        throw java.io.IOException("Provider connection limit reached.")
                    }
                    if (!response.isSuccessful) {
                        // 429 / 5xx response: retry with backoff
                        if ((response.code == 429 || response.code >= 500) && attempt <= maxRetries) {
                            throw java.io.IOException("HTTP ${response.code} server error/throttling")
                        }
                        // Other failed statuses, and 429 or 5xx on the last attempt, fall through,
                        // and their body is parsed like a success.
                        android.util.Log.w("AkiStalker", "Stalker action=$action type=$type returned HTTP ${response.code}")
                    }
                    // Returning here leaves the retry loop; a non-JSON or empty body becomes an
                    // empty object.
                    return runCatching { json.parseToJsonElement(rawBody) }.getOrDefault(JsonObject(emptyMap()))
                }
            } catch (e: Exception) {
                lastException = e
                // An exception whose message passes isLimitError is rethrown at once, without
                // further attempts.
                if (ConnectionUsageMessage.isLimitError(e.message.orEmpty())) {
                    throw e
                }
                if (attempt <= maxRetries) {
                    // Example with the default maxRetries of 3: failures on attempts 1, 2 and 3
                    // wait 2, 5 and 10 s, and a failure on the fourth attempt ends the loop. 15 s
                    // applies only when maxRetries exceeds 3.
                    val delayMs = when (attempt) { 1 -> 2000L; 2 -> 5000L; 3 -> 10000L; else -> 15000L }
                    android.util.Log.w("AkiStalker", "Network failure on $type/$action (attempt $attempt/${maxRetries + 1}): ${e.message}. Retrying in ${delayMs}ms...")
                    try { Thread.sleep(delayMs) } catch (_: Exception) {}
                } else {
                    android.util.Log.e("AkiStalker", "All ${maxRetries + 1} attempts failed for $type/$action: ${e.message}")
                }
            }
        }

        // When maxRetries is below zero, no attempt runs and the fallback IOException is thrown.
        throw lastException ?: java.io.IOException("Unknown networking failure for $type/$action")
    }

    // Hierarchical parsing extraction
    internal fun parseCategories(el: JsonElement, idPrefix: String = ""): List<StalkerLiveCategory> {
        // Objects without an id are skipped, and idPrefix is prepended to the others. title is
        // preferred over name, the reverse of the other parsers, and a category with neither is
        // called Category.
        val list = mutableListOf<StalkerLiveCategory>()
        extractJsonList(el).forEach { obj ->
            val id = safeString(obj["id"]) ?: return@forEach
            val finalId = if (idPrefix.isNotEmpty()) idPrefix + id else id
            val name = safeString(obj["title"]) ?: safeString(obj["name"]) ?: "Category"
            list.add(StalkerLiveCategory(finalId, name))
        }
        return list
    }

    /**
     * Each object with an id becomes a live Channel with a live_channel placeholder URL. Its group
     * comes from tv_genre_id, else category_id, and is kept without a prefix.
     */
    internal fun parseChannels(providerID: String, el: JsonElement): List<Channel> {
        val list = mutableListOf<Channel>()
        extractJsonList(el).forEach { obj ->
            val id = safeString(obj["id"]) ?: return@forEach
            val name = safeString(obj["name"]) ?: safeString(obj["title"]) ?: "Channel"
            val groupId = safeString(obj["tv_genre_id"]) ?: safeString(obj["category_id"])
            val logo = safeString(obj["logo"])
            val cmd = safeString(obj["cmd"])
            val url = createPlaceholderUrl(providerID, "live_channel", id, cmd)

            list.add(
                Channel(
                    id = id,
                    name = name,
                    groupID = groupId,
                    streamURL = url,
                    logoURL = logo,
                    isLive = true
                )
            )
        }
        return list
    }

    /**
     * Category ids get the vod_cat_ prefix, and an empty or 0 category leaves the movie without
     * one. Example: category_id 12 gives vod_cat_12.
     */
    internal fun parseMovies(providerID: String, el: JsonElement): List<Movie> {
        val list = mutableListOf<Movie>()
        extractJsonList(el).forEach { obj ->
            val id = safeString(obj["id"]) ?: return@forEach
            val name = safeString(obj["name"]) ?: safeString(obj["title"]) ?: "Movie"
            val groupId = (safeString(obj["category_id"]) ?: safeString(obj["category"]))?.let {
                if (it.isNotEmpty() && it != "0") "vod_cat_$it" else null
            }
            // screenshot_uri is preferred over cover for the poster.
            val posterUrl = safeString(obj["screenshot_uri"]) ?: safeString(obj["cover"])
            val cmd = safeString(obj["cmd"])
            val url = createPlaceholderUrl(providerID, "movie", id, cmd)

            list.add(
                Movie(
                    id = id,
                    providerMovieID = id,
                    name = name,
                    categoryID = groupId,
                    streamURL = url,
                    posterURL = posterUrl
                )
            )
        }
        return list
    }

    /**
     * Series get no stream URL here; fetchSeriesDetails gives their episodes one. Category ids
     * take the series_cat_ prefix under the same empty-or-0 rule as movies.
     */
    private fun parseSeries(providerID: String, el: JsonElement): List<Series> {
        val list = mutableListOf<Series>()
        extractJsonList(el).forEach { obj ->
            val id = safeString(obj["id"]) ?: return@forEach
            val name = safeString(obj["name"]) ?: safeString(obj["title"]) ?: "Series"
            val groupId = (safeString(obj["category_id"]) ?: safeString(obj["category"]))?.let {
                if (it.isNotEmpty() && it != "0") "series_cat_$it" else null
            }
            val posterUrl = safeString(obj["screenshot_uri"]) ?: safeString(obj["cover"])
            list.add(
                Series(
                    id = id,
                    providerSeriesID = id,
                    name = name,
                    categoryID = groupId,
                    coverURL = posterUrl
                )
            )
        }
        return list
    }

    // Reliable list element extractor handling all MAG/Ministra structure variants
    private fun extractJsonList(el: JsonElement): List<JsonObject> {
        // Finds the item list in the reply shapes accepted here: a bare array, then js as an
        // array, then js.data or js.list as an array or as an object whose values are the items.
        // Top-level data, list or results are tried the same way. Non-object elements are dropped,
        // and any other shape gives an empty list.
        if (el is JsonArray) {
            return el.filterIsInstance<JsonObject>()
        }
        if (el is JsonObject) {
            // Check standard "js" key wrapping array or nested object maps
            val js = el["js"]
            if (js is JsonArray) return js.filterIsInstance<JsonObject>()
            if (js is JsonObject) {
                val arrayInner = js["data"] ?: js["list"]
                if (arrayInner is JsonArray) return arrayInner.filterIsInstance<JsonObject>()
                if (arrayInner is JsonObject) return arrayInner.values.filterIsInstance<JsonObject>()
            }

            // Direct responses without "js" wrapper
            val directData = el["data"] ?: el["list"] ?: el["results"]
            if (directData is JsonArray) return directData.filterIsInstance<JsonObject>()
            if (directData is JsonObject) return directData.values.filterIsInstance<JsonObject>()
        }
        return emptyList()
    }

    /**
     * Accepts a JSON number or a numeric string such as "3". Objects, arrays, JSON null, decimals
     * like 3.5 and other text give null.
     */
    private fun parseInt(el: JsonElement?): Int? {
        val primitive = el as? JsonPrimitive ?: return null
        return primitive.intOrNull ?: primitive.contentOrNull?.toIntOrNull()
    }

    /**
     * Returns the text of strings, numbers and booleans, so a numeric id 42 becomes "42". JSON
     * null, objects and arrays give null.
     */
    private fun safeString(el: JsonElement?): String? {
        val primitive = el as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }
}
