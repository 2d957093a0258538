/*
 * Suspends until the cloud sync call returns; the launch-sync handler calls it.
 */
package com.norronix.app.watchlist

internal suspend fun watchlistAccessSyncCoroutine(
    cloud: WatchlistCloudSync
) {
    cloud.sync()
}
