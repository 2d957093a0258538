/*
 * Renders one lazy-list row by index, marking the channel selected when its id matches the view
 * model's selected channel and sending taps to the view model's selection.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

class LiveTVChannelItems(
    private val items: List<Channel>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, otherwise the list lookup throws.
        val channel = items[index]
        // Selection is compared by id, so when no channel is selected no row is marked.
        ChannelRow(
            channel = channel,
            viewModel = viewModel,
            isSelected = viewModel.selectedChannel?.id == channel.id,
            onSelect = { viewModel.selectChannel(channel) }
        )
    }
}
