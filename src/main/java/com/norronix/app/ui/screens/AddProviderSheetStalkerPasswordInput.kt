/*
 * Text-change callback that writes each Stalker password edit into the password state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddProviderSheetStalkerPasswordInput(
    private val passState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        passState.value = it
    }
}
