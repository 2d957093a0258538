/*
 * Draws a half-transparent white eye icon whose picture and accessibility label both follow the
 * shared password-visibility flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // When the flag is true, the open eye shows with the label "Hide password". Reading the
    // MutableState here makes the icon redraw whenever the flag changes.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = if (passwordVisible.value) "Hide password" else "Show password",
        tint = Color.White.copy(alpha = 0.5f)
    )
}
