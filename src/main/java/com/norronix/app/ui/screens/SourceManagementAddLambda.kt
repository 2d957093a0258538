/*
 * Callback that shows the add-source sheet by setting its visibility state to true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

private class SourceManagementAddLambda(
    val showAddSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAddSheet.value = true
    }
}
