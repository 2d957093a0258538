/*
 * Turns M3U playlist text into a CatalogSnapshot. The parser supplies entries in file order, and
 * each entry becomes one live Channel. Non-blank group-title values are collected into
 * ChannelGroups, one per distinct title, and each channel refers to its group by id.
 */
package com.norronix.app.data

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup

class M3UCatalogService(
    private val parser: M3UParser = M3UParser(),
) {
    fun parseCatalog(text: String, sourceID: String): CatalogSnapshot {
        val entries = parser.parse(text)
        val normalizedSource = sourceID.normalizedID()
        // Keyed by the exact title, so entries with the same group-title share one ChannelGroup.
        val groups = linkedMapOf<String, ChannelGroup>()
        // With a non-blank tvg-id the id is "m3u-<source>-<tvgID>". Otherwise the index is used,
        // e.g. source "My List", index 3, "BBC One" gives "m3u-my-list-3-bbc-one".
        val channels = entries.mapIndexed { index, entry ->
            val groupTitle = entry.groupTitle?.takeIf { it.isNotBlank() }
            val group = groupTitle?.let {
                groups.getOrPut(it) { ChannelGroup(it.normalizedID(), it) }
            }

            Channel(
                id = entry.tvgID?.takeIf { it.isNotBlank() }?.let { id ->
                    "m3u-$normalizedSource-$id"
                } ?: "m3u-$normalizedSource-$index-${entry.name.normalizedID()}",
                name = entry.name,
                groupID = group?.id,
                streamURL = entry.url,
                logoURL = entry.tvgLogo,
                tvgID = entry.tvgID,
                isLive = true,
            )
        }

        // Groups are sorted by display name, while channels stay in playlist order.
        return CatalogSnapshot(
            groups = groups.values.sortedBy { it.name },
            channels = channels,
        )
    }

    /**
     * Lowercases and turns each run of characters other than a-z and 0-9 into one hyphen. Leading
     * and trailing runs are kept, so " News!" gives "-news-".
     */
    private fun String.normalizedID(): String =
        lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
}
