/*
 * Handles a checkbox change by storing the new checked value in the shared reference, then passing
 * the same value to the startup-modal callback.
 */
package com.norronix.app.ui.components

import kotlin.jvm.internal.Ref

internal class DontShowAgainChangeHandler(
    private val dontShowAgain: Ref.BooleanRef,
    private val onDisableStartupModal: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        dontShowAgain.element = checked
        onDisableStartupModal(checked)
    }
}
