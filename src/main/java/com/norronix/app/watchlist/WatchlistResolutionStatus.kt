/*
 * Outcomes a title resolution can reach, derived in WatchlistTitleResolution.status.
 */
package com.norronix.app.watchlist

enum class WatchlistResolutionStatus {
    NEEDS_TITLE,
    NOT_FOUND,
    NEEDS_SELECTION,
    READY
}
