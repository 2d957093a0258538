/*
 * Hides the top menu by clearing the shared visibility flag when invoked.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

class CloseTopMenuAction(private val showTopMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTopMenu.value = false
    }
}
