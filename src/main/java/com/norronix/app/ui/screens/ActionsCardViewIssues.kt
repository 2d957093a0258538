/*
 * Each invocation of this callback calls controller.viewIssues once and returns nothing.
 */
package com.norronix.app.ui.screens

private class ActionsCardViewIssues(private val controller: ProviderInsightsController) : () -> Unit {
    override fun invoke() {
        controller.viewIssues()
    }
}
