/*
 * Wraps the controller's clearCache call as a no-argument callback, forwarding each invocation.
 */
package com.norronix.app.ui.screens

private class ActionsCardClearCache(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.clearCache()
    }
}
