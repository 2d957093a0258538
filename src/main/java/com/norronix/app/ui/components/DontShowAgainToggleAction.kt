/*
 * Flips a shared do-not-show-again flag, mirrors it into Compose state so the UI recomposes, then
 * reports the new value to the callback.
 */
package com.norronix.app.ui.components

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

internal class DontShowAgainToggleAction(
    private val dontShowAgain: Ref.BooleanRef,
    private val dontShowAgainState: MutableState<Boolean>,
    private val onDisableStartupModal: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // For example, false becomes true, and true is what the state and the callback then both
        // receive.
        dontShowAgain.element = !dontShowAgain.element
        dontShowAgainState.value = dontShowAgain.element
        onDisableStartupModal(dontShowAgain.element)
    }
}
