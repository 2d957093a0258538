/*
 * Focus-change callback that copies whether the element currently holds focus into a shared
 * boolean state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class AddProviderSheetButtonFocus(
    private val buttonFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        buttonFocused.value = it.isFocused
    }
}
