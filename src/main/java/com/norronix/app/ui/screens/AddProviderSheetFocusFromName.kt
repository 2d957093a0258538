/*
 * Callback that moves focus one element down, advancing the form past the name field.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal class AddProviderSheetFocusFromName(
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
