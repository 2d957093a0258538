/*
 * Sets the shared showingEPGGuide state to true, and calling it again changes nothing.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowEpgGuideAction(
    private val showingEPGGuide: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        this.showingEPGGuide.value = true
    }
}
