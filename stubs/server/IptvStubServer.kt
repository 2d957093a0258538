// Test stand-in for the provider's IPTV server (a real provider server can't be had here); it is not
// part of the app and not rebuilt into it. It serves the catalogue in stubs/server/iptv-catalog.json on
// 127.0.0.1 in the forms the app's clients read:
//   Xtream   GET /player_api.php?username=U&password=P[&action=...]      data/AkiDataMedia.kt
//            (doRefreshProviderWork, refreshEPGWork), data/XtreamCatalogService.kt (parsers), networking/XtreamCatalogService.kt
//            GET|HEAD /live/U/P/{id}.ts|m3u8, /movie/U/P/{id}.{ext}, /series/U/P/{episodeId}.{ext}
//   M3U      GET /get.php?username=U&password=P&type=m3u_plus[&output=ts|m3u8], GET /playlist.m3u   data/M3UParser.kt
//   XMLTV    GET /xmltv.php?username=U&password=P, GET /epg.xml            data/AkiDataMedia.kt (refreshEPGWork, xmltv branch)
//   Stalker  GET /portal.php and /stalker_portal/server/load.php ?type=T&action=A   networking/StalkerPortalService.kt,
//            networking/FetchCatalogSync.kt; GET /play/live.php, /play/movie.php (links from create_link)
//   Images   GET /img/... (a 1x1 PNG)
// Programmes repeat the channel's templates from 00:00 UTC yesterday to 24 h after "now".
// Start in a test:  val iptv = IptvStubServer().apply { start() }; ... iptv.baseUrl ...; iptv.stop()
// By hand (from /work/main, after test-compile):
//   mvn -o -q dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt
//   java -cp target/test-classes:$(cat /tmp/cp.txt) com.norronix.stubs.IptvStubServer [port=8080] [catalog.json]
package com.norronix.stubs

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class IptvStubServer(
    port: Int = 0,
    catalogFile: File = File("stubs/server/iptv-catalog.json"),
    private val now: () -> Long = System::currentTimeMillis,
) : StubHttpServer(port) {
    private val catalog = Json.parseToJsonElement(catalogFile.readText()).jsonObject
    private val categories = catalog.list("categories")
    private val channels = catalog.list("channels")
    private val movies = catalog.list("movies")
    private val series = catalog.list("series")
    private val episodes = series.flatMap { it.list("seasons") }.flatMap { it.list("episodes") }
    private val macs = (catalog["stalker_macs"] as JsonArray).map { (it as JsonPrimitive).content.uppercase() }
    private val offsetSeconds = catalog["server"]!!.jsonObject.str("timezone_offset_hours")!!.toLong() * 3600
    // Portals differ: some answer category "*" with nothing, and some list a series' episodes one by
    // one (plain ids, no season) instead of as seasons.
    private val stalkerWildcard = catalog.str("stalker_wildcard") != "false"
    private val stalkerFlatEpisodes = catalog.str("stalker_flat_episodes") == "true"

    override fun handle(call: Call): Reply {
        val segments = call.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val q = call.query
        return when {
            call.path == "/player_api.php" -> xtream(q)
            call.path == "/get.php" -> account(q)?.takeIf(::active)?.let {
                m3u(it, q["type"] == "m3u_plus", if (q["output"] in setOf("m3u8", "hls")) "m3u8" else "ts", "$baseUrl/xmltv.php?username=${enc(q["username"])}&password=${enc(q["password"])}")
            } ?: text(401, "Unauthorized")
            call.path == "/playlist.m3u" -> m3u(catalog.list("accounts").first(::active), true, "ts", "$baseUrl/epg.xml")
            call.path == "/xmltv.php" -> if (account(q)?.let(::active) == true) xmltv() else text(401, "Unauthorized")
            call.path == "/epg.xml" -> xmltv()
            call.path == "/portal.php" || call.path == "/stalker_portal/server/load.php" -> stalker(call)
            call.path == "/play/live.php" || call.path == "/play/movie.php" -> play(q, call.path == "/play/live.php")
            segments.size == 4 && segments[0] in setOf("live", "movie", "series") -> xtreamStream(segments)
            segments[0] == "img" -> Reply(200, Base64.getDecoder().decode(PNG), "image/png")
            else -> text(404, "Not found")
        }
    }

    // ── Xtream ──────────────────────────────────────────────────────────────

    private fun account(q: Map<String, String>) =
        catalog.list("accounts").firstOrNull { it.str("username") == q["username"] && it.str("password") == q["password"] }

    private fun active(account: JsonObject) = account.str("status") == "Active"

    private fun xtream(q: Map<String, String>): Reply {
        val account = account(q) ?: return json(obj("user_info" to obj("auth" to 0)))
        val nowSec = now() / 1000
        // active_cons, is_trial and created_at are fixed strings here, whatever the account; an
        // Xtream panel reports the account's real connection count, trial flag and creation time.
        val userInfo = obj(
            "username" to account.str("username"), "password" to account.str("password"), "message" to "",
            "auth" to if (active(account)) 1 else 0, "status" to account.str("status"), "exp_date" to account.str("exp_date"),
            "is_trial" to "0", "active_cons" to "0", "created_at" to "1700000000",
            "max_connections" to account.str("max_connections"), "allowed_output_formats" to listOf("m3u8", "ts"),
        )
        if (!active(account)) return json(obj("user_info" to userInfo))
        val category = q["category_id"]
        fun <T> inCategory(items: List<JsonObject>, map: (Int, JsonObject) -> T) =
            items.filter { category == null || it.str("category_id") == category }.mapIndexed(map)
        return json(when (q["action"]) {
            null, "" -> obj(
                "user_info" to userInfo,
                "server_info" to obj(
                    "url" to "127.0.0.1", "port" to "$port", "https_port" to "", "server_protocol" to "http", "rtmp_port" to "",
                    "timezone" to "UTC" + if (offsetSeconds == 0L) "" else "%+d".format(offsetSeconds / 3600), "timestamp_now" to nowSec, "time_now" to dateTime(nowSec + offsetSeconds),
                ),
            )
            "get_live_categories" -> xtreamCategories("live")
            "get_vod_categories" -> xtreamCategories("movie")
            "get_series_categories" -> xtreamCategories("series")
            "get_live_streams" -> jsonOf(inCategory(channels) { i, ch ->
                obj(
                    "num" to i + 1, "name" to ch.str("name"), "stream_type" to "live", "stream_id" to ch["id"],
                    "stream_icon" to img(ch.str("logo")), "epg_channel_id" to ch.str("epg_id"), "added" to "1700000000",
                    "category_id" to ch.str("category_id"), "custom_sid" to "", "tv_archive" to 0, "direct_source" to "", "tv_archive_duration" to 0,
                )
            })
            "get_vod_streams" -> jsonOf(inCategory(movies) { i, m ->
                obj(
                    "num" to i + 1, "name" to m.str("name"), "stream_type" to "movie", "stream_id" to m["id"],
                    "stream_icon" to img(m.str("poster")), "rating" to m.str("rating"), "year" to m.str("year"), "plot" to m.str("plot"),
                    "added" to "1700000000", "category_id" to m.str("category_id"), "container_extension" to m.str("ext"),
                    "custom_sid" to "", "direct_source" to "",
                )
            })
            "get_series" -> jsonOf(inCategory(series) { i, s ->
                obj(
                    "num" to i + 1, "name" to s.str("name"), "series_id" to s["id"], "cover" to img(s.str("cover")),
                    "plot" to s.str("plot"), "cast" to s.str("cast"), "genre" to s.str("genre"), "rating" to s.str("rating"),
                    "year" to s.str("year"), "category_id" to s.str("category_id"), "last_modified" to "1700000000",
                )
            })
            "get_vod_info" -> movies.firstOrNull { it.str("id") == q["vod_id"] }?.let { m ->
                obj(
                    "info" to obj(
                        "name" to m.str("name"), "movie_image" to img(m.str("poster")), "cover_big" to img(m.str("poster")),
                        "backdrop_path" to listOf(img(m.str("backdrop"))), "plot" to m.str("plot"), "year" to m.str("year"),
                        "genre" to m.str("genre"), "rating" to m.str("rating"), "duration" to m.str("duration"), "age" to m.str("age"),
                        "releasedate" to m.str("releasedate"), "youtube_trailer" to m.str("trailer"), "cast" to m.str("cast"),
                        "director" to m.str("director"),
                    ),
                    "movie_data" to obj(
                        "stream_id" to m["id"], "name" to m.str("name"), "added" to "1700000000",
                        "category_id" to m.str("category_id"), "container_extension" to m.str("ext"),
                    ),
                )
            } ?: obj("info" to emptyList<Any>(), "movie_data" to emptyList<Any>())
            "get_series_info" -> series.firstOrNull { it.str("id") == q["series_id"] }?.let { s ->
                val seasons = s.list("seasons")
                obj(
                    "seasons" to seasons.map {
                        obj("season_number" to it["season"], "name" to "Season ${it.str("season")}", "episode_count" to it.list("episodes").size, "cover" to img(s.str("cover")))
                    },
                    "info" to obj(
                        "name" to s.str("name"), "cover" to img(s.str("cover")), "plot" to s.str("plot"), "cast" to s.str("cast"),
                        "genre" to s.str("genre"), "rating" to s.str("rating"), "category_id" to s.str("category_id"),
                    ),
                    "episodes" to JsonObject(seasons.associate { season ->
                        season.str("season")!! to jsonOf(season.list("episodes").mapIndexed { i, e ->
                            obj(
                                "id" to e.str("id"), "episode_num" to i + 1, "title" to e.str("title"), "container_extension" to e.str("ext"),
                                "season" to season["season"], "info" to obj("plot" to e.str("plot"), "duration" to e.str("duration"), "movie_image" to img(s.str("cover"))),
                            )
                        })
                    }),
                )
            } ?: obj("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>())
            "get_short_epg" -> obj("epg_listings" to channels.firstOrNull { it.str("id") == q["stream_id"] }?.let { ch ->
                schedule(ch).filter { it.stop > nowSec }.take(q["limit"]?.toIntOrNull() ?: 4).map(::xtreamListing)
            }.orEmpty())
            // With a stream_id this is the panel's per-channel answer; without one, every channel's
            // listings keyed by stream id, the form the app's parseSimpleDataTable reads.
            "get_simple_data_table" -> q["stream_id"]?.let { id ->
                obj("epg_listings" to channels.firstOrNull { it.str("id") == id }?.let { schedule(it).map(::xtreamListing) }.orEmpty())
            } ?: JsonObject(channels.associate { it.str("id")!! to jsonOf(schedule(it).map(::xtreamListing)) })
            else -> JsonArray(emptyList())
        })
    }

    private fun xtreamCategories(kind: String) = jsonOf(categories.filter { it.str("kind") == kind }.map {
        obj("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0)
    })

    private fun xtreamListing(show: Show) = obj(
        "id" to "${show.channel.str("id")}${show.start}", "epg_id" to show.channel.str("epg_id"),
        "title" to b64(show.template.str("title")), "lang" to "en",
        "start" to dateTime(show.start + offsetSeconds), "end" to dateTime(show.stop + offsetSeconds),
        "description" to b64(show.template.str("desc")), "channel_id" to show.channel.str("epg_id"),
        "start_timestamp" to "${show.start}", "stop_timestamp" to "${show.stop}",
        "now_playing" to if (now() / 1000 in show.start until show.stop) 1 else 0, "has_archive" to 0,
    )

    private fun xtreamStream(segments: List<String>): Reply {
        account(mapOf("username" to segments[1], "password" to segments[2]))?.takeIf(::active) ?: return text(401, "Unauthorized")
        val id = segments[3].substringBeforeLast('.')
        val ext = segments[3].substringAfterLast('.', "ts")
        val pool = when (segments[0]) { "live" -> channels; "movie" -> movies; else -> episodes }
        if (pool.none { it.str("id") == id }) return text(404, "Not found")
        // The HLS answer is one fixed 10-second segment pointing back at the same id's .ts, with a
        // media sequence that never moves; a live HLS playlist keeps adding segments as the stream
        // runs.
        if (ext == "m3u8") return text(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n$id.ts\n", "application/vnd.apple.mpegurl")
        return media(ext)
    }

    // ── M3U and XMLTV ───────────────────────────────────────────────────────

    private fun m3u(account: JsonObject, plus: Boolean, ext: String, epgUrl: String): Reply {
        val out = StringBuilder(if (plus) "#EXTM3U url-tvg=\"$epgUrl\"\n" else "#EXTM3U\n")
        channels.forEach { ch ->
            val name = ch.str("name")
            val group = categories.firstOrNull { it.str("id") == ch.str("category_id") }?.str("name").orEmpty()
            out.append(
                if (plus) "#EXTINF:-1 tvg-id=\"${ch.str("epg_id")}\" tvg-name=\"$name\" tvg-logo=\"${img(ch.str("logo"))}\" group-title=\"$group\",$name\n"
                else "#EXTINF:-1,$name\n"
            )
            out.append("$baseUrl/live/${enc(account.str("username"))}/${enc(account.str("password"))}/${ch.str("id")}.$ext\n")
        }
        return text(200, out.toString(), "audio/x-mpegurl; charset=utf-8")
    }

    private fun xmltv(): Reply {
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun t(seconds: Long) = stamp.format(seconds * 1000) + " +0000"
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"NorroNix IPTV stand-in\">\n")
        channels.forEach {
            out.append("  <channel id=\"${esc(it.str("epg_id"))}\"><display-name>${esc(it.str("name"))}</display-name><icon src=\"${esc(img(it.str("logo")))}\"/></channel>\n")
        }
        channels.flatMap(::schedule).forEach { show ->
            val p = show.template
            out.append("  <programme start=\"${t(show.start)}\" stop=\"${t(show.stop)}\" channel=\"${esc(show.channel.str("epg_id"))}\">")
            out.append("<title lang=\"en\">${esc(p.str("title"))}</title>")
            p.str("sub_title")?.let { out.append("<sub-title lang=\"en\">${esc(it)}</sub-title>") }
            p.str("desc")?.let { out.append("<desc lang=\"en\">${esc(it)}</desc>") }
            p.str("category")?.let { out.append("<category lang=\"en\">${esc(it)}</category>") }
            p.str("episode_num")?.let { out.append("<episode-num system=\"xmltv_ns\">${esc(it)}</episode-num>") }
            p.str("rating")?.let { out.append("<rating><value>${esc(it)}</value></rating>") }
            out.append("<icon src=\"${esc(img(show.channel.str("logo")))}\"/>")
            if (p.str("new") == "true") out.append("<new/>")
            out.append("</programme>\n")
        }
        return text(200, out.append("</tv>\n").toString(), "application/xml; charset=utf-8")
    }

    private class Show(val channel: JsonObject, val template: JsonObject, val start: Long, val stop: Long)

    private fun schedule(channel: JsonObject): List<Show> {
        val templates = channel.list("programmes")
        val nowSec = now() / 1000
        var start = nowSec / 86400 * 86400 - 86400
        val shows = mutableListOf<Show>()
        while (templates.isNotEmpty() && start < nowSec + 86400) {
            val template = templates[shows.size % templates.size]
            val stop = start + template.str("minutes")!!.toLong() * 60
            shows += Show(channel, template, start, stop)
            start = stop
        }
        return shows
    }

    // ── Stalker / Ministra ──────────────────────────────────────────────────

    private fun stalker(call: Call): Reply {
        val mac = cookie(call, "mac")?.uppercase()?.takeIf { it in macs } ?: return text(200, "Authorization failed.")
        val token = sha("stalker|$mac").take(32).uppercase()
        val q = call.query
        if (q["type"] == "stb" && q["action"] == "handshake") {
            return json(obj("js" to obj("token" to token, "random" to sha("random|$mac").take(40))))
        }
        // The app sends the token as the st_t cookie; MAG boxes send it as a bearer header.
        val sent = cookie(call, "st_t") ?: call.headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        if (sent != token) return text(200, "Authorization failed.")
        val category = (q["category"] ?: q["genre"])?.takeIf { it != "*" || !stalkerWildcard }
        fun List<JsonObject>.inCategory() = filter { category == null || it.str("category_id") == category }
        val js = when ("${q["type"]}/${q["action"]}") {
            "stb/get_profile" -> obj("id" to 1, "name" to "NorroNix stand-in", "mac" to mac, "status" to 0, "token" to token)
            "itv/get_genres" -> stalkerCategories("live")
            "vod/get_categories" -> stalkerCategories("movie")
            "series/get_categories" -> stalkerCategories("series")
            "itv/get_all_channels" -> page(channels.map(::stalkerChannel), 1, channels.size)
            "itv/get_ordered_list" -> page(channels.inCategory().map(::stalkerChannel), q)
            "vod/get_ordered_list" -> page(movies.inCategory().map(::stalkerMovie), q)
            "series/get_ordered_list", "series/get_episodes" -> q["movie_id"]?.substringBefore(':')?.let { id ->
                val seasons = series.firstOrNull { it.str("id") == id }?.list("seasons").orEmpty()
                val flat = seasons.flatMap { it.list("episodes") }
                if (stalkerFlatEpisodes) return@let page(flat.mapIndexed { i, ep ->
                    obj("id" to ep.str("id"), "name" to ep.str("title"), "series" to i + 1,
                        "cmd" to "ffmpeg $baseUrl/play/movie.php?stream=${ep.str("id")}&extension=${ep.str("ext")}")
                }, 1, maxOf(1, flat.size))
                page(seasons.map { season ->
                    obj(
                        "id" to "$id:${season.str("season")}", "name" to "Season ${season.str("season")}", "season" to season["season"],
                        "series" to List(season.list("episodes").size) { it + 1 }, "is_season" to true,
                        "cmd" to "ffmpeg $baseUrl/play/movie.php?stream=$id&season=${season.str("season")}&extension=mp4",
                    )
                }, 1, maxOf(1, seasons.size))
            } ?: page(series.inCategory().map { s ->
                obj(
                    "id" to s.str("id"), "name" to s.str("name"), "category_id" to s.str("category_id"),
                    "screenshot_uri" to img(s.str("cover")), "description" to s.str("plot"), "year" to s.str("year"), "is_series" to 1,
                )
            }, q)
            "itv/create_link", "vod/create_link" -> createLink(q["type"]!!, mac, q)
            else -> JsonArray(emptyList())
        }
        return json(obj("js" to js))
    }

    private fun stalkerCategories(kind: String) = jsonOf(categories.filter { it.str("kind") == kind }.map {
        obj("id" to it.str("id"), "title" to it.str("name"), "alias" to it.str("name")!!.lowercase())
    })

    private fun stalkerChannel(ch: JsonObject) = obj(
        "id" to ch.str("id"), "name" to ch.str("name"), "number" to "${channels.indexOf(ch) + 1}", "tv_genre_id" to ch.str("category_id"),
        "logo" to img(ch.str("logo")), "xmltv_id" to ch.str("epg_id"), "cmd" to "ffmpeg $baseUrl/play/live.php?stream=${ch.str("id")}&extension=ts",
    )

    private fun stalkerMovie(m: JsonObject) = obj(
        "id" to m.str("id"), "name" to m.str("name"), "category_id" to m.str("category_id"), "screenshot_uri" to img(m.str("poster")),
        "description" to m.str("plot"), "year" to m.str("year"), "genres_str" to m.str("genre"), "rating_imdb" to m.str("rating"),
        "cmd" to "ffmpeg $baseUrl/play/movie.php?stream=${m.str("id")}&extension=${m.str("ext")}",
    )

    private fun page(items: List<JsonObject>, q: Map<String, String>) =
        page(items, maxOf(1, q["p"]?.toIntOrNull() ?: 1), maxOf(1, q["max_page_items"]?.toIntOrNull() ?: 14))

    private fun page(items: List<JsonObject>, page: Int, size: Int) = obj(
        "total_items" to items.size, "max_page_items" to size, "selected_item" to 0, "cur_page" to page,
        "data" to items.drop((page - 1) * size).take(size),
    )

    /** Finds the item the catalogue cmd names (stream, and season + `series` episode number for series). */
    private fun createLink(type: String, mac: String, q: Map<String, String>): JsonObject {
        val url = q["cmd"].orEmpty().trim().split(' ').firstOrNull { it.startsWith("http") }.orEmpty()
        val params = url.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val id = params["stream"].orEmpty()
        val target = when {
            type == "itv" -> channels.firstOrNull { it.str("id") == id }?.let { id to "ts" }
            params["season"] != null -> series.firstOrNull { it.str("id") == id }?.list("seasons")
                ?.firstOrNull { it.str("season") == params["season"] }?.list("episodes")
                ?.getOrNull((q["series"]?.toIntOrNull() ?: 1) - 1)?.let { it.str("id")!! to it.str("ext")!! }
            else -> movies.firstOrNull { it.str("id") == id }?.let { id to it.str("ext")!! }
        } ?: return obj("id" to id, "cmd" to "", "error" to "nothing_to_play")
        val file = if (type == "itv") "live" else "movie"
        return obj(
            "id" to target.first,
            "cmd" to "ffmpeg $baseUrl/play/$file.php?mac=${enc(mac)}&stream=${target.first}&extension=${target.second}&play_token=${playToken(mac, target.first)}",
        )
    }

    private fun play(q: Map<String, String>, live: Boolean): Reply {
        val mac = q["mac"].orEmpty().uppercase()
        val id = q["stream"].orEmpty()
        val known = (if (live) channels else movies + episodes).any { it.str("id") == id }
        if (!known || mac !in macs || q["play_token"] != playToken(mac, id)) return text(403, "Forbidden")
        return media(q["extension"] ?: "ts")
    }

    private fun playToken(mac: String, id: String) = sha("play|$mac|$id").take(16)

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun cookie(call: Call, name: String) = call.headers["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }.firstOrNull { it.startsWith("$name=") }
        ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }

    /** A few MPEG-TS null packets: enough for a player or a probe to read. */
    private fun media(ext: String): Reply {
        val header = byteArrayOf(0x47, 0x1F, -1, 0x10)
        val type = when (ext) { "ts" -> "video/mp2t"; "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; else -> "application/octet-stream" }
        // Every answer is the same 1504 bytes (8 packets of 188), whatever the stream, so an mp4
        // or mkv reply carries these TS packets under its own content type, where a provider sends
        // the actual file.
        return Reply(200, ByteArray(188 * 8) { if (it % 188 < 4) header[it % 188] else -1 }, type)
    }

    private fun img(path: String?) = path?.let { "$baseUrl$it" }

    private fun dateTime(seconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(seconds * 1000)

    private fun b64(text: String?) = Base64.getEncoder().encodeToString(text.orEmpty().toByteArray())

    private fun enc(text: String?) = URLEncoder.encode(text.orEmpty(), "UTF-8")

    private fun esc(text: String?) = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()

    companion object {
        private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="

        @JvmStatic
        fun main(args: Array<String>) {
            val server = IptvStubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let(::File) ?: File("stubs/server/iptv-catalog.json")).start()
            println("IPTV stand-in listening on ${server.baseUrl}")
        }
    }
}
