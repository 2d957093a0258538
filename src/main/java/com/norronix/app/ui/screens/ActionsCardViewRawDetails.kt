/*
 * Adapts controller.viewRawDetails into a () -> Unit function value, calling it on each
 * invocation.
 */
package com.norronix.app.ui.screens

private class ActionsCardViewRawDetails(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.viewRawDetails()
    }
}
