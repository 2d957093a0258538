/*
 * Hides the refresh dialog by clearing its shared visibility state, leaving settings unchanged.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissRefreshDialogAction(
    private val showRefreshDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRefreshDialog.value = false
    }
}
