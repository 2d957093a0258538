/*
 * A zero-argument action that has no side effects and returns Unit.
 */
package com.norronix.app.ui.screens

internal object DismissUnsupportedAudioAction : Function0<Unit> {
    override fun invoke() = Unit
}
