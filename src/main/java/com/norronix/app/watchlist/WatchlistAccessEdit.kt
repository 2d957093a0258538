/*
 * Handler that selects its entry for editing by writing it into the shared editing state.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class WatchlistAccessEdit(
    private val entry: WatchlistEntry,
    private val editing: MutableState<WatchlistEntry?>
) : () -> Unit {
    override fun invoke() {
        editing.value = entry
    }
}
