/*
 * Reads M3U text line by line. An #EXTINF line is parsed into pending metadata, and the next line
 * that is not blank and not a comment is taken as its URL. The URL and the metadata together make
 * one M3UEntry. Other lines starting with # are skipped.
 */
package com.norronix.app.data

class M3UParser {
    fun parse(text: String): List<M3UEntry> {
        val entries = mutableListOf<M3UEntry>()
        var pendingMeta: PendingMeta? = null

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF") -> pendingMeta = parseExtInf(line)
                line.startsWith("#") -> Unit
                else -> {
                    val meta = pendingMeta
                    val attrs = meta?.attributes.orEmpty()
                    entries += M3UEntry(
                        name = meta?.name ?: attrs["tvg-name"] ?: line.substringAfterLast('/'),
                        url = line,
                        groupTitle = attrs["group-title"],
                        tvgID = attrs["tvg-id"],
                        tvgLogo = attrs["tvg-logo"],
                    )
                    // Clears the metadata so a later URL without its own EXTINF does not inherit
                    // this one's name and attributes.
                    pendingMeta = null
                }
            }
        }

        return entries
    }

    private fun parseExtInf(line: String): PendingMeta {
        // Splits only at the first comma, so commas inside the title stay part of the name.
        val payload = line.split(",", limit = 2)
        val attributes = payload.getOrNull(0).orEmpty()
        // An EXTINF line with no comma gets the name "Unknown".
        val name = payload.getOrNull(1)?.trim() ?: "Unknown"
        val attrs = linkedMapOf<String, String>()

        // Keys are lowercased, so TVG-ID and tvg-id are the same key, and a repeated key keeps its
        // last value.
        attributeRegex.findAll(attributes).forEach { match ->
            attrs[match.groupValues[1].lowercase()] = match.groupValues[2]
        }

        return PendingMeta(name = name, attributes = attrs)
    }

    /**
     * Matches only double-quoted key="value" pairs, so unquoted values are not picked up.
     */
    private val attributeRegex = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    private data class PendingMeta(
        val name: String,
        val attributes: Map<String, String>,
    )
}
