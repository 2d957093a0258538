/*
 * Key function that returns a program entry's id for use as a lazy-list key.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProgramEntry

internal object ProgramEntryId : Function1<ProgramEntry, Any> {
    override fun invoke(it: ProgramEntry): Any = it.id
}
