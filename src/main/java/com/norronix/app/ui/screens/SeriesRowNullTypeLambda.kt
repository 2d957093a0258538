package com.norronix.app.ui.screens

// Default content type: every item has none.
object SeriesRowNullTypeLambda : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
