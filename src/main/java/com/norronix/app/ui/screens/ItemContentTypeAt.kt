package com.norronix.app.ui.screens

/** Looks up the content type of the item at a given index. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Items with equal types can reuse compositions; the index must be within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
