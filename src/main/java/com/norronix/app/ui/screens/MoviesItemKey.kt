/*
 * Turns an index into its item's key; every index must lie within items.
 */
package com.norronix.app.ui.screens

class MoviesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(item)
    }
}
