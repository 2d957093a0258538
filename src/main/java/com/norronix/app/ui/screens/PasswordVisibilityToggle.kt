/*
 * Maps a hidden-state callback onto the shared visibility flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
    private val isPasswordVisible: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(passwordHidden: Boolean) {
        // Stores the inverse: passwordHidden true makes the flag false.
        isPasswordVisible.value = !passwordHidden
    }
}
