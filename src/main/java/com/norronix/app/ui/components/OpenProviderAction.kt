/*
 * Click action bound to one alert; invoking it passes that alert's providerID to the open-provider
 * callback.
 */
package com.norronix.app.ui.components

import com.norronix.app.ProviderConnectionStatus

internal class OpenProviderAction(
    private val onOpenProvider: (String) -> Unit,
    private val alert: ProviderConnectionStatus,
) : () -> Unit {
    override fun invoke() {
        onOpenProvider(alert.providerID)
    }
}
