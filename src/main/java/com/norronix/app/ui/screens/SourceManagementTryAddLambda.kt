/*
 * Asks the view model to try adding a provider and passes it a callback that opens the add sheet.
 * Whether and when that callback runs is left to tryAddProvider.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class SourceManagementTryAddLambda(
    val viewModel: AkiViewModel,
    val showAddSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.tryAddProvider { showAddSheet.value = true }
    }
}
