/*
 * An overlay callback whose invocation does nothing and returns Unit.
 */
package com.norronix.app.ui.screens

internal object NoOpOverlayAction : Function0<Unit> {
    override fun invoke() = Unit
}
