/*
 * Turns an index into its item's content type; indexes outside items throw.
 */
package com.norronix.app.ui.screens

class MoviesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
