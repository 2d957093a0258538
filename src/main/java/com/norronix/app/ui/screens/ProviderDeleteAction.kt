package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.data.entities.ProviderEntity

/**
 * Puts this provider into deletingProvider; this mirrors
 * ProviderEditAction for the delete action.
 */
internal class ProviderDeleteAction(
    private val provider: ProviderEntity,
    private val deletingProvider: MutableState<ProviderEntity?>,
) : () -> Unit {
    override fun invoke() {
        deletingProvider.value = provider
    }
}
