/*
 * Maps a lazy-list index to the key that the given function returns for that program.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProgramEntry

class GuideRowItemKey(
    private val key: (ProgramEntry) -> Any,
    private val items: List<ProgramEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
