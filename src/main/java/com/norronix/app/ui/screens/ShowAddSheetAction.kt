/*
 * Callback that sets the shared add-sheet flag to true and does nothing else.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddSheetAction(
    private val showAddSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSheet.value = true
    }
}
