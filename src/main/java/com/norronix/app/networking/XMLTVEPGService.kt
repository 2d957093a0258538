/*
 * Turns XMLTV guide bytes into per-channel programme lists in two passes. parsePrograms walks the
 * XML with a pull parser, gathering each programme's fields into locals that a programme start tag
 * resets and its end tag turns into an XMLTVProgram. parseEPG then matches each programme's
 * channel to app channels by normalized tvgID and builds ProgramEntry rows keyed by app channel
 * id, with times cut to whole seconds.
 */
package com.norronix.app.networking

import android.util.Xml
import com.norronix.app.models.Channel
import com.norronix.app.models.EPGSnapshot
import com.norronix.app.models.ProgramEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Reads XMLTV guides and files each programme under the app channels whose tvgID matches the
 * programme's channel attribute (case-insensitive).
 */
class XMLTVEPGService(private val httpClient: HTTPClient = HTTPClient()) {

    /**
     * Downloads the guide through the injected client, then parses it; parseEPG alone serves bytes
     * already in hand.
     */
    suspend fun fetchEPG(url: String, channels: List<Channel>): EPGSnapshot =
        parseEPG(httpClient.data(url), channels)

    fun parseEPG(data: ByteArray, channels: List<Channel>): EPGSnapshot {
        // Channels without a tvgID never match; both sides are trimmed and lowercased, so " Ch1"
        // matches "ch1". Channels sharing a tvgID each get their own copy of every matching
        // programme.
        val channelsByTvgID = channels.filter { !it.tvgID.isNullOrBlank() }
            .groupBy { it.tvgID!!.trim().lowercase() }
        val entries = mutableMapOf<String, MutableList<ProgramEntry>>()
        // Programmes whose channel matches no app channel are dropped here.
        parsePrograms(data).forEach { program ->
            channelsByTvgID[program.channelID.trim().lowercase()]?.forEach { channel ->
                val start = program.startDate.time / 1000
                // The id is stable across refreshes, so a re-import replaces rows instead of adding.
                entries.getOrPut(channel.id) { mutableListOf() } += ProgramEntry(
                    id = "${channel.id}-$start",
                    channelID = channel.id,
                    title = program.title,
                    subtitle = program.subtitle,
                    summary = program.description,
                    categories = program.categories,
                    episodeNumber = program.episodeNumber,
                    contentRating = program.rating,
                    iconURL = program.iconURL,
                    isNew = program.isNew,
                    startDateEpoch = start,
                    endDateEpoch = program.endDate.time / 1000
                )
            }
        }
        // Each list is sorted by start time; a channel with no programmes gets no key at all.
        return EPGSnapshot(entries.mapValues { (_, list) -> list.sortedBy { it.startDateEpoch } })
    }

    private fun parsePrograms(data: ByteArray): List<XMLTVProgram> {
        val parser = Xml.newPullParser()
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(data.inputStream(), null)
        val programs = mutableListOf<XMLTVProgram>()
        // Non-null only between a programme start and end tag, so icon tags outside a programme,
        // such as channel icons, are ignored.
        var attrs: Map<String, String?>? = null
        var title = ""; var subtitle: String? = null; var description: String? = null
        var categories = mutableListOf<String>(); var episodeNumber: String? = null
        var rating: String? = null; var iconURL: String? = null; var isNew = false; var inRating = false
        var text = StringBuilder()
        while (true) {
            when (parser.next()) {
                // The loop ends only at END_DOCUMENT; malformed XML throws out of the parser
                // instead.
                XmlPullParser.END_DOCUMENT -> return programs
                XmlPullParser.START_TAG -> {
                    // Text is collected afresh under each element, so only text after the latest
                    // opening tag counts.
                    text = StringBuilder()
                    when (parser.name) {
                        "programme" -> {
                            attrs = listOf("start", "stop", "channel").associateWith { parser.getAttributeValue(null, it) }
                            title = ""; subtitle = null; description = null; categories = mutableListOf()
                            episodeNumber = null; rating = null; iconURL = null; isNew = false
                        }
                        "icon" -> if (attrs != null) iconURL = parser.getAttributeValue(null, "src")
                        "new" -> isNew = true
                        "rating" -> inRating = true
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG -> {
                    // Blank text becomes null. Title, sub-title, description, episode number and
                    // rating keep the first non-blank value; categories collect every one.
                    val value = text.toString().trim().takeIf { it.isNotEmpty() }
                    // A value element counts only inside rating, so one under star-rating leaves
                    // rating untouched.
                    when (parser.name) {
                        "title" -> if (title.isEmpty()) title = value.orEmpty()
                        "sub-title" -> subtitle = subtitle ?: value
                        "desc" -> description = description ?: value
                        "category" -> value?.let { categories += it }
                        "episode-num" -> episodeNumber = episodeNumber ?: value
                        "value" -> if (inRating) rating = rating ?: value
                        "rating" -> inRating = false
                        "programme" -> {
                            val start = attrs?.get("start")?.let(::parseDate)
                            val stop = attrs?.get("stop")?.let(::parseDate)
                            val channel = attrs?.get("channel")
                            // Programmes without a channel or readable start and stop are skipped.
                            if (start != null && stop != null && channel != null) {
                                programs += XMLTVProgram(channel, title, subtitle, description, categories,
                                    episodeNumber, rating, iconURL, isNew, start, stop)
                            }
                            attrs = null
                        }
                    }
                    // Reset so a parent's value holds only text after its last child, e.g. "y" in
                    // <a><b>x</b>y</a>.
                    text = StringBuilder()
                }
            }
        }
    }

    /** XMLTV times look like "20231114220000 +0000"; without an offset they are read as UTC. */
    private fun parseDate(raw: String): Date? {
        val value = raw.trim()
        // Tried first with the offset, so "20240101120000 +0100" gives 11:00 UTC.
        val zoned = runCatching { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(value) }.getOrNull()
        return zoned ?: runCatching {
            // The fallback reads only the first 14 characters as UTC, so "20240101120000" is noon
            // UTC; if both parses fail the result is null.
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(value.take(14))
        }.getOrNull()
    }
}
