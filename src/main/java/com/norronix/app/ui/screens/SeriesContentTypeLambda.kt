/*
 * Maps an index to contentType(items[index]); an index outside items makes the lookup throw.
 */
package com.norronix.app.ui.screens

class SeriesContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
