/*
 * Shows the filtered channels as a titled results section through ResultSection. Tapping a channel
 * selects it on the shared view model, so the choice is held there.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

class ChannelResults(
        private val filteredChannels: List<Channel>,
        private val viewModel: AkiViewModel
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
                ResultSection("Live Channels", filteredChannels, viewModel) { channel ->
                        viewModel.selectChannel(channel)
                }
        }
}
