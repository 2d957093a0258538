/*
 * Shows the filtered live programs as a results section. Tapping one looks up the program's
 * channel by id in the view model's channel list and selects that channel.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.ProgramEntry

class LivePrograms(
        private val filteredPrograms: List<ProgramEntry>,
        private val viewModel: AkiViewModel
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
                ResultSection("Live Programs", filteredPrograms, viewModel) { program ->
                        // Switch to the channel that airs the program, if it is known
                        val channel = viewModel.channels.find { it.id == program.channelID }
                        // A program whose channelID matches no loaded channel does nothing when
                        // tapped. If several channels share an id, find uses the first one.
                        if (channel != null) {
                                viewModel.selectChannel(channel)
                        }
                }
        }
}
