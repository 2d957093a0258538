package com.norronix.app.ui.screens

// Default content type for list items: none.
object DefaultItemKey : (Any) -> Nothing? {
    /**
     * Ignores the item; every item gets null, so all share one content type.
     */
    override fun invoke(value: Any): Nothing? = null
}
