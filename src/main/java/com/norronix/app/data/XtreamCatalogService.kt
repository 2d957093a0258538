/*
 * Turns JSON text from an Xtream-style server into the app's catalog models: categories, live
 * channels, movies, series with their seasons and episodes, and programme guide entries. Most
 * parsers first run the text through extractArray, which accepts several response shapes, then
 * decode each element on its own and skip any that fail or lack an ID. Entity IDs are built as
 * "<providerID>-<kind>-<raw id>", so a channel's or movie's groupID matches the ChannelGroup ID
 * made from the same category_id. Playback URLs come from buildStreamURL. The only shared state is
 * the lenient Json instance, and no parser depends on another having run first.
 */
package com.norronix.app.data

import android.util.Log
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Holds no mutable state; each parse method works only on its arguments.
 */
class XtreamCatalogService {
    /**
     * Unknown keys are ignored so extra provider fields don't break decoding, and lenient mode
     * accepts loosely formed JSON such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun buildStreamURL(serverURL: String, kind: String, username: String, password: String, fileName: String): String {
        // If the server URL can't be parsed as an HTTP URL, it is returned as is, with no stream
        // path added.
        val baseUrl = serverURL.toHttpUrlOrNull() ?: return serverURL
        
        return baseUrl.newBuilder()
            .encodedPath("/")
            .addPathSegment(kind)
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment(fileName)
            .build()
            .toString()
    }

    /**
     * Removes byte-order marks and NUL characters anywhere in the text, not only at the ends,
     * because either one makes the JSON parser fail.
     */
    private fun cleanJson(text: String): String {
        return text.trim().replace("\uFEFF", "").replace("\u0000", "")
    }

    /**
     * Normalises a list response to a JsonArray and never throws: parse errors are logged with the
     * context label and give an empty array.
     */
    private fun extractArray(jsonText: String, context: String): JsonArray {
        val cleanText = cleanJson(jsonText)
        if (cleanText.isEmpty()) return JsonArray(emptyList())

        return try {
            val element = json.parseToJsonElement(cleanText)
            when {
                element is JsonArray -> element
                element is JsonObject -> {
                    // Search common keys for arrays
                    val keys = listOf("data", "results", "streams", "available_channels", "live_streams", "categories", "movie_streams", "series", "items", "rows")
                    for (key in keys) {
                        when (val value = element[key]) {
                            is JsonArray -> return value
                            is JsonObject -> return JsonArray(value.values.toList())
                            else -> {}
                        }
                    }
                    
                    // Check if it looks like a single object that should be an array
                    if (listOf("stream_id", "category_id", "series_id", "name", "title").any { element.containsKey(it) }) {
                        return JsonArray(listOf(element))
                    }
                    
                    // Otherwise treat the object values as a dictionary of items
                    if (element.values.any { v -> v is JsonObject }) {
                        return JsonArray(element.values.filterIsInstance<JsonObject>())
                    }
                    
                    JsonArray(emptyList())
                }
                else -> JsonArray(emptyList())
            }
        } catch (e: Exception) {
            Log.e("XtreamService", "Error extracting array from $context: ${e.message}")
            JsonArray(emptyList())
        }
    }

    /**
     * A primitive gives its content without quotes, so the number 42 and the string "42" both give
     * "42". Arrays and objects give their JSON text, and null or JsonNull gives null.
     */
    private fun jsonToString(element: JsonElement?): String? {
        if (element == null || element is JsonNull) return null
        return when (element) {
            is JsonPrimitive -> element.content
            else -> element.toString()
        }
    }

    /**
     * Accepts both a JSON number and a numeric string like "1700000000". Fractions like "12.5",
     * arrays and objects give null.
     */
    private fun jsonToLong(element: JsonElement?): Long? {
        if (element == null || element is JsonNull) return null
        return when (element) {
            is JsonPrimitive -> element.longOrNull ?: element.content.toLongOrNull()
            else -> null
        }
    }

    /**
     * Entries with no category_id or category_name are left out, and elements that fail to decode
     * are skipped silently, so one bad record never empties the list.
     */
    fun parseCategories(jsonText: String, providerID: String): List<ChannelGroup> {
        val array = extractArray(jsonText, "categories")
        val categories = mutableListOf<ChannelGroup>()

        for (element in array) {
            try {
                val cat = json.decodeFromJsonElement(XtreamCategory.serializer(), element)
                val id = jsonToString(cat.category_id)
                val name = cat.category_name
                // The "<providerID>-cat-<id>" format must match the groupID and categoryID built
                // in the channel, movie and series parsers, or items won't link to their groups.
                if (id != null && name != null) {
                    categories.add(ChannelGroup(
                        id = "$providerID-cat-$id",
                        name = name
                    ))
                }
            } catch (e: Exception) {
                // Ignore invalid elements
            }
        }
        return categories
    }

    /**
     * Live streams need a stream_id. For provider "p1" and stream 123 the ID is "p1-ch-123", which
     * is the same key parseSimpleDataTable uses for that channel's guide entries.
     */
    fun parseChannels(jsonText: String, serverURL: String, username: String, password: String, providerID: String): List<Channel> {
        val array = extractArray(jsonText, "channels")
        val channels = mutableListOf<Channel>()

        for (element in array) {
            try {
                val raw = json.decodeFromJsonElement(XtreamLiveStream.serializer(), element)
                val streamID = jsonToString(raw.stream_id)
                val categoryID = jsonToString(raw.category_id)
                // Records without a stream ID can't be played or given an ID, so they are dropped.
                // A missing name gets a "Channel <id>" placeholder instead.
                if (streamID == null) continue

                val channelID = "$providerID-ch-$streamID"
                val name = raw.name ?: "Channel $streamID"
                // Live streams always use the ".ts" extension, whatever the provider reports.
                val streamURL = buildStreamURL(serverURL, "live", username, password, "$streamID.ts")

                channels.add(Channel(
                    id = channelID,
                    name = name,
                    groupID = categoryID?.let { "$providerID-cat-$it" },
                    streamURL = streamURL,
                    logoURL = raw.stream_icon,
                    tvgID = raw.epg_channel_id,
                    isLive = true
                ))
            } catch (e: Exception) {
                // Ignore invalid elements
            }
        }
        return channels
    }

    /**
     * Builds movie list entries with the basic fields only. Extra details are filled in later by
     * parseMovieInfo from a separate detail response.
     */
    fun parseMovies(jsonText: String, serverURL: String, username: String, password: String, providerID: String): List<Movie> {
        val array = extractArray(jsonText, "movies")
        val movies = mutableListOf<Movie>()

        for (element in array) {
            try {
                val raw = json.decodeFromJsonElement(XtreamMovie.serializer(), element)
                val streamID = jsonToString(raw.stream_id)
                val categoryID = jsonToString(raw.category_id)
                if (streamID == null) continue

                val movieID = "$providerID-movie-$streamID"
                val name = raw.name ?: "Movie $streamID"
                val groupID = categoryID?.let { "$providerID-cat-$it" }
                // A missing container_extension defaults to "mp4", so stream 55 gives
                // ".../movie/user/pass/55.mp4".
                val ext = raw.container_extension ?: "mp4"
                val streamURL = buildStreamURL(serverURL, "movie", username, password, "$streamID.$ext")

                movies.add(Movie(
                    id = movieID,
                    providerMovieID = streamID,
                    name = name,
                    categoryID = groupID,
                    streamURL = streamURL,
                    posterURL = raw.stream_icon,
                    summary = raw.plot,
                    rating = jsonToString(raw.rating),
                    year = jsonToString(raw.year)
                ))
            } catch (e: Exception) {
                // Ignore invalid elements
            }
        }
        return movies
    }

    /**
     * Merges a detail response into an existing movie. Every field falls back to the movie's
     * current value, so missing data never blanks out what is already known. Any failure, such as
     * a root that is not an object or an "info" that is not an object, is logged and returns the
     * movie unchanged.
     */
    fun parseMovieInfo(jsonText: String, movie: Movie): Movie {
        return try {
            val root = json.parseToJsonElement(cleanJson(jsonText)) as JsonObject
            val info = root["info"]?.jsonObject ?: JsonObject(emptyMap())
            val movieData = root["movie_data"]?.jsonObject ?: JsonObject(emptyMap())

            // backdrop_path may be a single value or a list of URLs
            val backdropPath = when (val backdropRaw = info["backdrop_path"]) {
                is JsonArray -> backdropRaw.firstOrNull()?.jsonPrimitive?.contentOrNull
                is JsonPrimitive -> backdropRaw.contentOrNull
                else -> null
            }
            
            // For each key in order, "info" is checked before "movie_data". A blank value or the
            // literal text "null" counts as missing, so the next key or source is tried.
            fun getString(vararg keys: String): String? {
                for (key in keys) {
                    val value = info[key]?.jsonPrimitive?.contentOrNull
                        ?: movieData[key]?.jsonPrimitive?.contentOrNull
                    if (!value.isNullOrBlank() && value != "null") return value
                }
                return null
            }

            movie.copy(
                posterURL = getString("movie_image", "cover_big", "stream_icon") ?: movie.posterURL,
                backdropURL = backdropPath ?: getString("backdrop", "backdrop_url") ?: movie.backdropURL,
                summary = getString("plot", "description") ?: movie.summary,
                year = getString("year") ?: movie.year,
                genre = getString("genre") ?: movie.genre,
                rating = getString("rating") ?: movie.rating,
                runtime = getString("duration", "runtime") ?: movie.runtime,
                contentRating = getString("age", "mpaa_rating", "rating_5based") ?: movie.contentRating,
                releaseDate = getString("releasedate", "releaseDate") ?: movie.releaseDate,
                trailerURL = getString("youtube_trailer", "trailer", "trailer_url") ?: movie.trailerURL,
                cast = getString("cast", "actors") ?: movie.cast
            )
        } catch (e: Exception) {
            Log.w("XtreamService", "Unable to parse VOD details: ${e.message}")
            movie
        }
    }

    /**
     * Same rules as the other list parsers: a series_id is required, the name falls back to
     * "Series <id>", and the category becomes a "<providerID>-cat-<id>" reference.
     */
    fun parseSeries(jsonText: String, providerID: String): List<Series> {
        val array = extractArray(jsonText, "series")
        val seriesList = mutableListOf<Series>()

        for (element in array) {
            try {
                val raw = json.decodeFromJsonElement(XtreamSeries.serializer(), element)
                val seriesID = jsonToString(raw.series_id)
                val categoryID = jsonToString(raw.category_id)
                if (seriesID == null) continue

                val name = raw.name ?: "Series $seriesID"

                seriesList.add(Series(
                    id = "$providerID-series-$seriesID",
                    providerSeriesID = seriesID,
                    name = name,
                    categoryID = categoryID?.let { "$providerID-cat-$it" },
                    coverURL = raw.cover,
                    summary = raw.plot,
                    cast = raw.cast
                ))
            } catch (e: Exception) {
                // Ignore invalid elements
            }
        }
        return seriesList
    }

    /**
     * Expects "episodes" to be an object mapping season keys to episode arrays. Any other shape
     * gives no seasons, and a parse failure is logged and gives an empty list.
     */
    fun parseSeriesInfo(jsonText: String, serverURL: String, username: String, password: String, providerID: String): List<Season> {
        return try {
            val cleanText = cleanJson(jsonText)
            val root = json.parseToJsonElement(cleanText)
            
            val rootObj = root as? JsonObject ?: return emptyList()
            val seasons = mutableListOf<Season>()

            val episodesRaw = rootObj["episodes"]
            if (episodesRaw is JsonObject) {
                for (entry in episodesRaw.entries) {
                    val seasonKey = entry.key
                    val episodesArray = entry.value as? JsonArray ?: continue
                    // A season key that isn't a number, such as "special", is counted as season 1.
                    // The season's ID and name still use the raw key.
                    val seasonNumber = seasonKey.toIntOrNull() ?: 1

                    val episodes = mutableListOf<Episode>()
                    for (epElement in episodesArray) {
                        try {
                            val rawEp = json.decodeFromJsonElement(XtreamEpisode.serializer(), epElement)
                            val episodeID = jsonToString(rawEp.id)
                            if (episodeID == null) continue

                            // A missing or non-numeric episode_num becomes 0, so such an episode
                            // is titled "Episode 0" unless it has a title.
                            val episodeNum = jsonToString(rawEp.episode_num)?.toIntOrNull() ?: 0
                            episodes.add(Episode(
                                id = "$providerID-ep-$episodeID",
                                providerEpisodeID = episodeID,
                                title = rawEp.title ?: "Episode $episodeNum",
                                seasonNumber = seasonNumber,
                                episodeNumber = episodeNum,
                                streamURL = buildStreamURL(serverURL, "series", username, password, "$episodeID.${jsonToString(rawEp.container_extension) ?: "mp4"}"),
                                summary = rawEp.info?.plot,
                                runtimeSeconds = parseDurationSeconds(rawEp.info?.duration)
                            ))
                        } catch (e: Exception) {
                            // Ignore invalid elements
                        }
                    }

                    // Seasons with no valid episodes are left out entirely.
                    if (episodes.isNotEmpty()) {
                        seasons.add(Season(
                            id = "$providerID-season-$seasonKey",
                            seasonNumber = seasonNumber,
                            name = "Season $seasonKey",
                            episodes = episodes
                        ))
                    }
                }
            }
            // Sorted by season number. The sort is stable, so several seasons that fell back to 1
            // keep their order from the response.
            seasons.sortedWith { s1, s2 -> s1.seasonNumber.compareTo(s2.seasonNumber) }
        } catch (e: Exception) {
            Log.e("XtreamService", "Error parsing series info: ${e.message}")
            emptyList()
        }
    }

    /**
     * Normalises a duration to seconds. Zero, negative, empty or unreadable input gives null.
     */
    private fun parseDurationSeconds(raw: String?): Long? {
        val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        text.toLongOrNull()?.let { seconds ->
            if (seconds <= 0L) return null
            // A bare number under 600 is read as minutes, so "45" gives 2700, while "600" or
            // "5400" are kept as seconds.
            return if (seconds < 600L) seconds * 60L else seconds
        }

        // Parts that aren't numbers are dropped before counting, so "01:30:00" gives 5400 and
        // "45:30" gives 2730, but "1:xx:30" becomes two parts and gives 90.
        val parts = text.split(":").mapNotNull { it.toLongOrNull() }
        val seconds = when (parts.size) {
            2 -> parts[0] * 60L + parts[1]
            3 -> parts[0] * 3600L + parts[1] * 60L + parts[2]
            else -> null
        }
        return seconds?.takeIf { it > 0L }
    }

    /**
     * Accepts either an object with "epg_listings" or a bare array of listings. Because the whole
     * list is decoded at once, one malformed listing makes the method log and return an empty
     * list.
     */
    fun parseShortEPG(jsonText: String): List<ProgramEntry> {
        return try {
            val cleanText = cleanJson(jsonText)
            val root = json.parseToJsonElement(cleanText)
            val listings = when {
                root is JsonObject && root.containsKey("epg_listings") -> {
                    json.decodeFromJsonElement(XtreamEPGResponse.serializer(), root).epg_listings
                }
                root is JsonArray -> {
                    json.decodeFromJsonElement(ListSerializer(XtreamEPGListing.serializer()), root)
                }
                else -> emptyList()
            }

            // Built fresh on each call because SimpleDateFormat keeps mutable state. Text times
            // are read as UTC.
            val fallbackFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // channelID is left empty here, and each entry gets a random UUID, so IDs differ every
            // time the same data is parsed.
            listings.map { item ->
                ProgramEntry(
                    id = UUID.randomUUID().toString(),
                    channelID = "",
                    startDateEpoch = jsonToLong(item.start_timestamp) ?: item.start?.let {
                        try {
                            fallbackFormat.parse(it)?.time?.div(1000)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: 0L,
                    endDateEpoch = jsonToLong(item.stop_timestamp) ?: item.end?.let {
                        try {
                            fallbackFormat.parse(it)?.time?.div(1000)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: 0L,
                    title = decodeEPGText(item.title) ?: "Unknown",
                    summary = decodeEPGText(item.description) ?: ""
                )
            }
        } catch (e: Exception) {
            Log.e("XtreamService", "Error parsing short EPG: ${e.message}")
            emptyList()
        }
    }

    /**
     * Expects an object whose keys are stream IDs, each mapped to an array of listings. Only
     * numeric timestamps are read here, with no text-date fallback, so missing times become 0.
     */
    fun parseSimpleDataTable(jsonText: String, providerID: String): Map<String, List<ProgramEntry>> {
        return try {
            val cleanText = cleanJson(jsonText)
            val root = json.parseToJsonElement(cleanText)
            val result = mutableMapOf<String, List<ProgramEntry>>()

            if (root is JsonObject) {
                Log.d("XtreamService", "Parsing simple data table with ${root.size} keys")
                root.forEach { (streamID, value) ->
                    try {
                        // A stream whose value isn't an array is skipped. If one listing fails to
                        // decode, only that stream's entries are lost.
                        val programsArray = value as? JsonArray ?: return@forEach
                        // Uses the same "<providerID>-ch-<streamID>" format as parseChannels, so
                        // results can be looked up by channel ID.
                        val channelID = "$providerID-ch-$streamID"
                        val programs = programsArray.map { element ->
                            val epg = json.decodeFromJsonElement(XtreamEPGListing.serializer(), element)
                            ProgramEntry(
                                id = UUID.randomUUID().toString(),
                                channelID = channelID,
                                startDateEpoch = jsonToLong(epg.start_timestamp) ?: 0L,
                                endDateEpoch = jsonToLong(epg.stop_timestamp) ?: 0L,
                                title = decodeEPGText(epg.title) ?: "Unknown",
                                summary = decodeEPGText(epg.description) ?: ""
                            )
                        }
                        result[channelID] = programs
                    } catch (e: Exception) {
                        // Ignore fail for individual stream
                    }
                }
            }
            result
        } catch (e: Exception) {
            // A root that can't be parsed gives an empty map without a log entry, and a root that
            // isn't an object also gives an empty map.
            emptyMap()
        }
    }

    /**
     * Guide titles and descriptions may arrive Base64-encoded. The text is decoded only when the
     * result is strict, readable UTF-8. Otherwise the original text, untrimmed, is returned.
     */
    private fun decodeEPGText(text: String?): String? {
        if (text == null) return null
        if (text.isEmpty()) return ""

        val raw = text.trim()
        // Padded Base64 length is always a multiple of 4, so any other length can't be encoded
        // text.
        if (raw.length < 4 || raw.length % 4 != 0) return text

        // Plain words whose length is a multiple of 4 also match this pattern, so the checks after
        // decoding are what keep such text unchanged.
        val base64Regex = Regex("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")
        if (!base64Regex.matches(raw)) return text

        return try {
            val decodedBytes = Base64.getDecoder().decode(raw)
            // REPORT makes invalid byte sequences throw rather than being replaced, and the catch
            // below then returns the original text.
            val utf8Decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val decoded = utf8Decoder.decode(ByteBuffer.wrap(decodedBytes)).toString()

            // Control characters other than newline, carriage return and tab suggest binary data,
            // so such a result is rejected.
            val looksValid = decoded.none { it == '\uFFFD' || (it.isISOControl() && it !in listOf('\n', '\r', '\t')) }
            // A non-blank result must contain at least one letter or digit to be accepted.
            val hasAlphanumeric = decoded.isBlank() || decoded.any { it.isLetterOrDigit() }
            if (looksValid && hasAlphanumeric) decoded else text
        } catch (e: Exception) {
            text
        }
    }
}
