/*
 * Boolean callback that does nothing, whatever value it receives.
 */
package com.norronix.app.ui.components

internal class ConnectionStatusModalBooleanIgnorer : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
