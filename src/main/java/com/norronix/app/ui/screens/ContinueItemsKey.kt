package com.norronix.app.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ContinueItemsKey(
    private val key: Function1<MobileContinueItem, Any>,
    private val items: List<MobileContinueItem>
) : Function1<Int, Any> {
    /**
     * index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
