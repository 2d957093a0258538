/*
 * Handler that opens search by setting the shared searching flag to true.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class WatchlistAccessShowSearch(
    private val searching: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        searching.value = true
    }
}
