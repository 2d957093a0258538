/*
 * Turns a per-series key function into an index lookup; out-of-range indexes throw.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

class ItemKey(
    private val key: (Series) -> Any?,
    private val items: List<Series>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
