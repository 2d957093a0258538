/*
 * Sets the shared deleting-provider state back to null each time it is invoked, as a no-argument
 * callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.norronix.app.data.entities.ProviderEntity

internal class ClearDeletingProviderAction(
    private val deletingProvider: MutableState<ProviderEntity?>
) : () -> Unit {
    override fun invoke() {
        deletingProvider.value = null
    }
}
