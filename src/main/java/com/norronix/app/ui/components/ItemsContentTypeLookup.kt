/*
 * Adapts a per-item content-type function into an index-based lookup by reading the item at that
 * index from the list.
 */
package com.norronix.app.ui.components

import com.norronix.app.ProviderConnectionStatus

internal class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<ProviderConnectionStatus>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
