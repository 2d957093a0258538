/*
 * Handler that removes one entry without blocking the caller by launching the removal in a new
 * coroutine on the given scope.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WatchlistAccessLaunchRemove(
    private val scope: CoroutineScope,
    private val store: WatchlistStore,
    private val entry: WatchlistEntry,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The busy flag and error message are updated inside watchlistAccessRemove, not here.
        scope.launch {
            watchlistAccessRemove(store, entry, busy, error)
        }
    }
}
