package com.norronix.app.ui.screens

class AkiMobileGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Content type for the item at index; unlike the key, it may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
