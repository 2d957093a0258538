/*
 * Maps an index to key(items[index]); the index must lie within items.
 */
package com.norronix.app.ui.screens

class SeriesContentKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
