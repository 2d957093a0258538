/*
 * Sets the shared edit-sheet flag to true on each call; it never clears it.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenEditSheetAction(
    private val showEditSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showEditSheet.value = true
    }
}
