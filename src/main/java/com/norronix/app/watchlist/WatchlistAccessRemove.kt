/*
 * Removes an entry from the store by its id, raising the busy flag while it runs and reporting any
 * failure through the error state.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal suspend fun watchlistAccessRemove(
    store: WatchlistStore,
    entry: WatchlistEntry,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        store.remove(entry.id)
    } catch (exception: Exception) {
        error.value = exception.message ?: "Unable to remove title."
    } finally {
        busy.value = false
    }
}
