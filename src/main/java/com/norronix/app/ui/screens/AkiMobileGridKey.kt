/*
 * Maps a grid index to its item's key through the supplied key function.
 */
package com.norronix.app.ui.screens

class AkiMobileGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
