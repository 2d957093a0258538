/*
 * Immutable pair of title and message text for one provider-insights action detail.
 */
package com.norronix.app.ui.screens

data class ProviderInsightsActionDetail(
    val title: String,
    val message: String
)
