/*
 * Parameterless callback whose invocation has no effect and returns Unit.
 */
package com.norronix.app.ui.components

internal class ConnectionStatusModalNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
