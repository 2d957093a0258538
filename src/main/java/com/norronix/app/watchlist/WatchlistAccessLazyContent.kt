/*
 * Builds one lazy-list row per watchlist entry, keyed by the entry id. Each row shows the title, a
 * kind-and-year line, an optional preferred-audio line and three buttons. Their handlers are
 * separate callable objects built from this class's fields. Open resolves the entry against the
 * given movie and series lists. Language passes the entry to the shared editing state. Delete
 * launches against the store in the supplied scope, with the busy and error states passed along.
 * While busy is set, the Language and Delete buttons are disabled.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norronix.app.models.Movie
import com.norronix.app.models.Series

import kotlinx.coroutines.CoroutineScope

import kotlin.collections.listOfNotNull

internal class WatchlistAccessLazyContent(
    private val entries: State<List<WatchlistEntry>>,
    private val movies: List<Movie>,
    private val series: List<Series>,
    private val onMovie: (Movie) -> Unit,
    private val onSeries: (Series) -> Unit,
    private val visible: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val editing: MutableState<WatchlistEntry?>,
    private val scope: CoroutineScope,
    private val store: WatchlistStore,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once, so every row is built from the same list.
        val list = entries.value
        lazyColumn.items(
            list,
            key = { it.id },
        ) { entry ->
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(entry.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(if (entry.kind == "movie") "Movie" else "Series", entry.year?.toString()).joinToString(" · "),
                )
                // Shown only when a language is set.
                entry.preferredLanguage?.let {
                    Text("Preferred audio: $it")
                }
                TextButton(
                    onClick = WatchlistAccessResolve(
                        entry = entry,
                        movies = movies,
                        series = series,
                        onMovie = onMovie,
                        onSeries = onSeries,
                        visible = visible,
                        error = error,
                    ),
                ) { Text("Open") }
                TextButton(
                    onClick = WatchlistAccessEdit(entry, editing),
                    enabled = !busy.value,
                ) { Text("Language") }
                TextButton(
                    onClick = WatchlistAccessLaunchRemove(scope, store, entry, busy, error),
                    enabled = !busy.value,
                ) { Text("Delete from this profile") }
                Divider()
            }
        }
    }
}
