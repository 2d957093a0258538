/*
 * Key selector that returns an entry's id, typed as Any for use as a list key.
 */
package com.norronix.app.watchlist

internal object WatchlistEntryIdSelector : (WatchlistEntry) -> Any {
    override fun invoke(entry: WatchlistEntry): Any = entry.id
}
