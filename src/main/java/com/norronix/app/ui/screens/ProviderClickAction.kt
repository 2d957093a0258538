/*
 * Zero-argument click handler that binds one provider to the shared onProviderClick callback.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.entities.ProviderEntity

internal class ProviderClickAction(
    private val onProviderClick: (ProviderEntity) -> Unit,
    private val provider: ProviderEntity,
) : () -> Unit {
    override fun invoke() {
        onProviderClick(provider)
    }
}
