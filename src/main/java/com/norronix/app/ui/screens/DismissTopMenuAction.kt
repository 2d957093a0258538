/*
 * Clears the shared top-menu flag when invoked; the menu's Close item uses it.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

class DismissTopMenuAction(private val showTopMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTopMenu.value = false
    }
}
