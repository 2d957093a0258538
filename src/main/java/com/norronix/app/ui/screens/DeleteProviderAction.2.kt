package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

private class DeleteProviderAction(
    private val viewModel: AkiViewModel,
    private val provider: ProviderEntity,
    private val deletingProvider: MutableState<ProviderEntity?>
) : () -> Unit {
    /**
     * Deletes first, then clears deletingProvider so no provider stays marked for deletion.
     */
    override fun invoke() {
        viewModel.deleteProvider(provider)
        deletingProvider.value = null
    }
}
