/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.norronix.app.ui.screens

class ChannelItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
