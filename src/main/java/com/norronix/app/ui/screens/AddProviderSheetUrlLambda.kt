/*
 * Text-field callback that writes each edit into the url state, which importDocument also
 * overwrites.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddProviderSheetUrlLambda(
    val url: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        url.value = it
    }
}
