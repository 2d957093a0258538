/*
 * Lazy-list item content that draws an AddProviderCard whose click runs an AddProviderAction built
 * from this view model and add-sheet flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class AddProviderItemContent(
    private val viewModel: AkiViewModel,
    private val showAddSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AddProviderCard(onClick = AddProviderAction(viewModel, showAddSheet))
    }
}
