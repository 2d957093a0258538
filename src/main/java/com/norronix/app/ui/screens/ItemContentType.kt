/*
 * Maps a list index to its series, then returns that series' content type.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

class ItemContentType(
    private val contentType: (Series) -> Any?,
    private val items: List<Series>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
