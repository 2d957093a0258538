/*
 * Shows the list size followed by "events", so a list of three entries gives "3 events".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderRefreshEvent

internal object RefreshCardEventCountLabel : (List<ProviderRefreshEvent>) -> String {
    override fun invoke(it: List<ProviderRefreshEvent>) = "${it.size} events"
}
