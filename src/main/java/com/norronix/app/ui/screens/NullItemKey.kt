package com.norronix.app.ui.screens

/** Default item key for a lazy list: always null. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
