/*
 * Turns a per-item content-type function into an index-based one by looking up the item in the
 * list.
 */
package com.norronix.app.ui.screens

internal class ContinueItemsContentType(
    private val contentType: Function1<MobileContinueItem, Any?>,
    private val items: List<MobileContinueItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws instead of returning null.
        return contentType.invoke(items[index])
    }
}
