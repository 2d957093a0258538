/*
 * Maps an alert to its providerID, which the lazy list uses as that row's key.
 */
package com.norronix.app.ui.components

import com.norronix.app.ProviderConnectionStatus

internal class ProviderIdMapper : (ProviderConnectionStatus) -> Any {
    override fun invoke(alert: ProviderConnectionStatus) = alert.providerID
}
