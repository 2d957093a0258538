/*
 * Callback that moves focus to the element below, advancing the form past the password field.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal class AddProviderSheetFocusFromPassword(
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
