/*
 * Wraps the delete callback as a function object that forwards each call.
 */
package com.norronix.app.ui.screens

internal class DangerZoneDeleteAction(
    private val onDelete: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDelete()
    }
}
