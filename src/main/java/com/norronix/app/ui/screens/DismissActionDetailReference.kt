/*
 * Forwards each invocation to controller.dismissActionDetail as a reusable no-argument callback.
 */
package com.norronix.app.ui.screens

private class DismissActionDetailReference(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.dismissActionDetail()
    }
}
