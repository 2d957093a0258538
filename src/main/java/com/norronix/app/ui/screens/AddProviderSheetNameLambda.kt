/*
 * Text-field callback that writes each edit directly into the shared name state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddProviderSheetNameLambda(
    val name: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        name.value = it
    }
}
