/*
 * Labels a refresh event "Completed" when succeeded is true; otherwise takeIf yields null and the
 * elvis gives "Failed".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderRefreshEvent

internal object RefreshCardOutcomeLabel : (ProviderRefreshEvent) -> String {
    override fun invoke(it: ProviderRefreshEvent) = it.takeIf { event -> event.succeeded }
        ?.let { "Completed" } ?: "Failed"
}
