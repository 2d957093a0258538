package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleVisibility(
    private val isVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call flips the value; two calls restore the original state.
        isVisible.value = !isVisible.value
    }
}
