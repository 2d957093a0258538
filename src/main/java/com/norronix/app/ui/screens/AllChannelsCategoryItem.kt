/*
 * Renders a single category row that stands for every channel rather than one group.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel

internal class AllChannelsCategoryItem(
    private val viewModel: AkiViewModel,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Setting selectedGroupID to null removes the group filter, and the count covers all
        // channels.
        CategoryRow("All Channels", this.viewModel.channels.size) { this.viewModel.selectedGroupID = null }
    }
}
