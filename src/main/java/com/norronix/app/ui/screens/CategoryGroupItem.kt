/*
 * Renders one channel group's row, picked by index, showing its channel count and selecting that
 * group when tapped.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.ChannelGroup

public class CategoryGroupItem(
    private val items: List<ChannelGroup>,
    private val viewModel: AkiViewModel,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index lies outside items.
        val group: ChannelGroup = this.items[index]
        CategoryRow(
            group.name,
            this.viewModel.channels.count { channel ->
                channel.groupID == group.id
            },
            { this.viewModel.selectedGroupID = group.id },
        )
    }
}
