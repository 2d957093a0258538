/*
 * Pairs one matched entry with its summary and language options, giving its id and a display
 * label.
 */
package com.norronix.app.watchlist

data class WatchlistTitleCandidate(
    val entry: WatchlistEntry,
    val summary: String?,
    val languages: List<WatchlistLanguageOption>
) {
    val id: String
        get() = entry.id

    val label: String
        get() = buildString {
            append(entry.title)
            append(" · ")
            append(entry.year ?: "Year unknown")
            append(" · ")
            // Any kind other than "movie", null included, shows as Series.
            append(if (entry.kind == "movie") "Movie" else "Series")
        }
}
