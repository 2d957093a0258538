package com.norronix.app.ui.screens

/** Looks up the content type of the item at a given index. */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Items with equal types can reuse compositions; the type may be null, and an index past the
     * end of items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
