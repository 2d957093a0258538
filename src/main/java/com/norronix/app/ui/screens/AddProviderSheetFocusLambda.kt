/*
 * When invoked, this callback moves focus from the current element to the next one downward
 * through the held FocusManager.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

private class AddProviderSheetFocusLambda(
    val focusManager: FocusManager,
) : Function0<Unit> {
    override fun invoke() {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
