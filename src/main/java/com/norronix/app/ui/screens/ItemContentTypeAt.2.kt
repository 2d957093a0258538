package com.norronix.app.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The type may be null; an index past the end of items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
