/*
 * Wraps a watchlist entry with an optional summary and language options, filling in a missing
 * canonical work ID when one can be derived. The work ID is derived from the title, kind, year,
 * summary and lowest-sorted provider item ID. An entry that already has an ID is kept as is. The
 * companion factories build instances from a Movie or a Series and take the language options from
 * its name.
 */
package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series

class WatchlistCatalogTitle(
    entry: WatchlistEntry,
    val summary: String? = null,
    val languages: List<WatchlistLanguageOption> = emptyList()
) {
    val entry: WatchlistEntry

    init {
        // Entries without a canonical work ID get one derived from the catalog data, if possible.
        val canonicalEntry = if (entry.canonicalWorkID == null) {
            // Sorting first makes the chosen provider ID independent of list order, and an empty
            // list passes null.
            val workID = WatchlistEntry.catalogWorkID(
                entry.title,
                entry.kind,
                entry.year,
                summary,
                entry.providerItemIDs.sorted().firstOrNull()
            )
            // A null result leaves the entry unchanged, so its work ID stays null.
            if (workID != null) {
                WatchlistEntry.create(
                    entry.title,
                    entry.kind,
                    entry.year,
                    entry.posterURL,
                    entry.preferredLanguage,
                    entry.providerItemIDs,
                    workID,
                    entry.addedAt
                )
            } else {
                entry
            }
        } else {
            entry
        }
        this.entry = canonicalEntry
    }

    companion object {
        fun from(movie: Movie): WatchlistCatalogTitle {
            return WatchlistCatalogTitle(
                entry = WatchlistEntry.from(movie),
                summary = movie.summary,
                languages = WatchlistTitleResolver.labelLanguages(movie.name)
            )
        }

        fun from(series: Series): WatchlistCatalogTitle {
            return WatchlistCatalogTitle(
                entry = WatchlistEntry.from(series),
                summary = series.summary,
                languages = WatchlistTitleResolver.labelLanguages(series.name)
            )
        }
    }
}
