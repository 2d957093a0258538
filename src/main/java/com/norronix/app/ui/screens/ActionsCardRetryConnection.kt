/*
 * Forwards every invocation straight to controller.retryConnection, with no extra state or checks.
 */
package com.norronix.app.ui.screens

private class ActionsCardRetryConnection(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.retryConnection()
    }
}
