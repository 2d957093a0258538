/*
 * Handler that turns a watchlist entry into a catalog title and opens it. The entry's kind decides
 * which list is searched, so at most one of the two lookups can produce a result. When a title is
 * found, the visible state is set to false before the matching callback runs. When nothing is
 * found, an error message is set and visible is left as it was.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

internal class WatchlistAccessResolve(
    private val entry: WatchlistEntry,
    private val movies: List<Movie>,
    private val series: List<Series>,
    private val onMovie: (Movie) -> Unit,
    private val onSeries: (Series) -> Unit,
    private val visible: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Look up by provider item id first, then fall back to matching the entry's metadata.
        val movie = if (entry.kind == "movie") {
            movies.firstOrNull { it.id in entry.providerItemIDs }
                ?: movies.firstOrNull { m -> entry.matches(WatchlistEntry.from(m)) }
        } else null
        val item = if (entry.kind == "series") {
            series.firstOrNull { it.id in entry.providerItemIDs }
                ?: series.firstOrNull { s -> entry.matches(WatchlistEntry.from(s)) }
        } else null
        // Any kind other than movie or series leaves both results null and falls through to the
        // error branch.
        when {
            movie != null -> {
                visible.value = false
                onMovie(movie)
            }
            item != null -> {
                visible.value = false
                onSeries(item)
            }
            else -> error.value = "This title was not found in your current catalog. It remains saved in your watchlist."
        }
    }
}
