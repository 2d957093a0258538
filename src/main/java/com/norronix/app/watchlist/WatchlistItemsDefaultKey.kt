/*
 * Key function that returns null for every item, so no item gets a key.
 */
package com.norronix.app.watchlist

public object WatchlistItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
