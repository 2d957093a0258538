/*
 * A singleton callback that does nothing, for places that need a no-argument action.
 */
package com.norronix.app.ui.screens

internal object StyledTextFieldNoop : () -> Unit {
    override fun invoke() = Unit
}
