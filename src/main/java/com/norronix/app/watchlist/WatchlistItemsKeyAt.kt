/*
 * Maps an index to the key computed for that item; an out-of-range index throws.
 */
package com.norronix.app.watchlist

public class WatchlistItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
