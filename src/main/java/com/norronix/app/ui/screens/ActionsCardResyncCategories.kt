/*
 * Turns controller.resyncCategories into a plain () -> Unit callback for callers that expect a
 * function value.
 */
package com.norronix.app.ui.screens

private class ActionsCardResyncCategories(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.resyncCategories()
    }
}
