/*
 * Maps a lazy-list index to the content type of the program at that index.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProgramEntry

class GuideRowContentType(
    private val contentType: (ProgramEntry) -> Any?,
    private val items: List<ProgramEntry>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
