/*
 * Holds the candidates found for a query and derives a status from them; selectedEntry then turns
 * a chosen candidate id into an entry carrying a language name.
 */
package com.norronix.app.watchlist

data class WatchlistTitleResolution(
    val query: WatchlistTitleQuery,
    val candidates: List<WatchlistTitleCandidate>,
    val isExactTitleMatch: Boolean
) {
    val status: WatchlistResolutionStatus
        get() = when {
            // Checked first, so a blank title reports NEEDS_TITLE even when candidates exist.
            WatchlistEntry.normalizedTitle(query.title).isEmpty() ->
                WatchlistResolutionStatus.NEEDS_TITLE
            candidates.isEmpty() -> WatchlistResolutionStatus.NOT_FOUND
            // A single candidate without an exact title match still gives NEEDS_SELECTION.
            candidates.size == 1 && isExactTitleMatch -> WatchlistResolutionStatus.READY
            else -> WatchlistResolutionStatus.NEEDS_SELECTION
        }

    fun selectedEntry(
        id: String,
        preferredLanguage: String? = null
    ): WatchlistEntry {
        val candidate = candidates.find { it.id == id }
            ?: throw IllegalArgumentException(
                "That title is no longer in these results. Search again before saving."
            )
        // An explicit language wins; otherwise the one given with the query is used.
        val language = WatchlistEntry.cleanLanguage(preferredLanguage ?: query.preferredLanguage)
        // The stored language is its display name, or null when cleaning leaves none.
        return candidate.entry.copy(
            preferredLanguage = language?.let { WatchlistTitleResolver.languageName(it) }
        )
    }
}
