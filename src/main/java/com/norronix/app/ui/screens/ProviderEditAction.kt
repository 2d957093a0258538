package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.data.entities.ProviderEntity

/**
 * Puts this provider into editingProvider when the row's edit action
 * runs.
 */
internal class ProviderEditAction(
    private val provider: ProviderEntity,
    private val editingProvider: MutableState<ProviderEntity?>,
) : () -> Unit {
    override fun invoke() {
        editingProvider.value = provider
    }
}
