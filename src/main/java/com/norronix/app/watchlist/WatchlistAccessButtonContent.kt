/*
 * Builds the body of the watchlist dialog: a title, a sync button with its latest status text, a
 * search entry point, a loading or empty notice, a height-capped list and a close button. All
 * state is hoisted. The caller owns every MutableState flag, and this composable only flips them
 * (showSearch to true, showDialog to false) or passes them to the list content, so row actions
 * share the same editor state. Sync runs in the caller's coroutine scope, not in one tied to this
 * composition.
 */
package com.norronix.app.watchlist

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccessButtonDialogContent(
    accessButtonContext: Context,
    accessButtonCoroutineScope: CoroutineScope,
    accessButtonShowSearch: MutableState<Boolean>,
    accessButtonListLoading: MutableState<Boolean>,
    accessButtonEntriesState: State<List<WatchlistEntry>>,
    accessButtonMovies: List<Movie>,
    accessButtonSeries: List<Series>,
    accessButtonOnMovieDetail: (Movie) -> Unit,
    accessButtonOnSeriesDetail: (Series) -> Unit,
    accessButtonShowDialog: MutableState<Boolean>,
    accessButtonEditorError: MutableState<String?>,
    accessButtonEditorBusy: MutableState<Boolean>,
    accessButtonEditingEntry: MutableState<WatchlistEntry?>,
    accessButtonStore: WatchlistStore
) {
    /**
     * Wrapper composable with margin.
     */
    Column(modifier = Modifier.padding(20.dp).widthIn(max = 640.dp)) {
        Text("Watchlist", style = MaterialTheme.typography.headlineSmall)
        // remember keeps one client across recompositions, so collectAsState below stays
        // subscribed to the same syncMessage flow instead of looking the client up again on each
        // recomposition.
        val accessButtonSyncClient = remember { WatchlistCloudSync.get(accessButtonContext) }
        val accessButtonSyncMessage by accessButtonSyncClient.syncMessage.collectAsState()
        /**
         * Watchlist cloud sync button panel.
         */
        OutlinedButton(onClick = {
            accessButtonCoroutineScope.launch {
                // sync is suspending, so it is launched rather than called from the click handler;
                // each click starts a new launch, with nothing here guarding against overlapping
                // syncs.
                accessButtonSyncClient.sync()
            }
        }) { Text("Sync now") }
        // A null message renders nothing, so the status line appears only once the client
        // publishes text.
        accessButtonSyncMessage?.let { accessButtonSyncStatusText ->
            Text(accessButtonSyncStatusText)
        }
        TextButton(onClick = { accessButtonShowSearch.value = true }) { Text("Search and add") }
        when {
            // Loading is checked first, so an empty list that is still loading shows only the
            // spinner; the LazyColumn below is composed in every case.
            accessButtonListLoading.value -> CircularProgressIndicator()
            accessButtonEntriesState.value.isEmpty() -> Text("Your watchlist is empty. Add a movie or series from its details.")
        }
        // The height cap makes a long watchlist scroll within 500dp rather than growing the
        // column.
        LazyColumn(
            modifier = Modifier.heightIn(max = 500.dp),
            content = WatchlistAccessLazyContent(
                accessButtonEntriesState,
                accessButtonMovies,
                accessButtonSeries,
                accessButtonOnMovieDetail,
                accessButtonOnSeriesDetail,
                accessButtonShowDialog,
                accessButtonEditorError,
                accessButtonEditorBusy,
                accessButtonEditingEntry,
                accessButtonCoroutineScope,
                accessButtonStore
            )
        )
        // Only clears the flag; whoever owns accessButtonShowDialog removes the dialog.
        TextButton(onClick = { accessButtonShowDialog.value = false }) { Text("Close") }
    }
}
