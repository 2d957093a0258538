/*
 * Exposes controller.viewHistory as a reusable no-argument callback that holds only the controller
 * reference.
 */
package com.norronix.app.ui.screens

private class ActionsCardViewHistory(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.viewHistory()
    }
}
