/*
 * Handler that starts a cloud sync in a new coroutine on the supplied scope and returns without
 * waiting for it.
 */
package com.norronix.app.watchlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WatchlistAccessLaunchSync(
    private val scope: CoroutineScope,
    private val cloud: WatchlistCloudSync
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            watchlistAccessSyncCoroutine(cloud)
        }
    }
}
