/*
 * Maps an index to its item's content type; an out-of-range index throws.
 */
package com.norronix.app.watchlist

public class WatchlistItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
