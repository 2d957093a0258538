/*
 * Click handler that calls the view model's tryAddProvider, handing it a ShowAddSheetAction over
 * the same sheet flag as its callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class AddProviderAction(
    private val viewModel: AkiViewModel,
    private val showAddSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.tryAddProvider(ShowAddSheetAction(showAddSheet))
    }
}
