/*
 * A callback that flips a shared boolean visibility state, so successive calls alternate between
 * shown and hidden.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleVisibleAction(private val isVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isVisible.value = !isVisible.value
    }
}
