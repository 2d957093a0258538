package com.norronix.app.ui.screens

/** Looks up the key of the item at a given index. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, and the key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
