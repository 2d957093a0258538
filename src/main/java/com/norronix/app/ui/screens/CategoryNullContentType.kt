package com.norronix.app.ui.screens

// Default content type for lazy list items: always none.
object CategoryNullContentType : (Any?) -> Void? {
    /**
     * Ignores the item, so all rows share one null content type.
     */
    override fun invoke(item: Any?): Void? = null
}
