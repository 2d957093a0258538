/*
 * Hides whatever reads the shared visibility flag by setting it false.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class WatchlistAccessDismissAction(private val visible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        visible.value = false
    }
}
