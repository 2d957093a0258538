/*
 * Parameterless callback with an empty body; invoking it changes nothing.
 */
package com.norronix.app.ui.components

internal class ConnectionStatusModalNoOpActionTwo : () -> Unit {
    override fun invoke() = Unit
}
