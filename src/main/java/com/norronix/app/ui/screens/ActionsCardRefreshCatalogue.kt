/*
 * Adapts controller.refreshCatalogue into a no-argument function value, calling it once per
 * invocation.
 */
package com.norronix.app.ui.screens

private class ActionsCardRefreshCatalogue(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.refreshCatalogue()
    }
}
