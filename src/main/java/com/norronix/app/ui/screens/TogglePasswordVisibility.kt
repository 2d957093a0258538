/*
 * Inverts the shared password-visibility flag on every call, so false becomes true and true
 * becomes false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val passwordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
