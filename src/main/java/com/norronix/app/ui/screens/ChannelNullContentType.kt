package com.norronix.app.ui.screens

// Default content type for lazy list items: always none.
object ChannelNullContentType : (Any?) -> Void? {
    /**
     * Every channel row gets the same null content type, whatever the item.
     */
    override fun invoke(item: Any?): Void? = null
}
