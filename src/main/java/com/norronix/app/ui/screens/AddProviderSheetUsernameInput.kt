/*
 * Text-change callback that stores each username edit in the user state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddProviderSheetUsernameInput(
    private val userState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        userState.value = it
    }
}
