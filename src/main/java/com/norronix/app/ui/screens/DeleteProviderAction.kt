/*
 * Two confirm callbacks that delete a provider through the view model and then clear the state
 * that keeps the delete prompt open; only the details-screen one also navigates back.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class DeleteProviderAction(
    private val viewModel: AkiViewModel,
    private val provider: ProviderEntity,
    private val onBack: () -> Unit,
    private val showDeleteConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteProvider(provider)
        // Hides the prompt before onBack runs, and runs only after the delete has been requested.
        showDeleteConfirmation.value = false
        onBack()
    }
}

/**
 * The source list's confirm action (the class above is the details screen's).
 */
internal class DeleteSourceAction(
    private val viewModel: AkiViewModel,
    private val provider: ProviderEntity,
    private val deletingProvider: MutableState<ProviderEntity?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteProvider(provider)
        // Setting null clears the pending-delete source.
        deletingProvider.value = null
    }
}
