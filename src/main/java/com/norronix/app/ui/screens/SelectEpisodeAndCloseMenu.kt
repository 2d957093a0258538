package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Episode

private class SelectEpisodeAndCloseMenu(
    private val viewModel: AkiViewModel,
    private val episode: Episode,
    private val showLibraryMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Runs before selectEpisode so progress is saved while the outgoing episode is current.
        viewModel.persistCurrentPlaybackProgress()
        viewModel.selectEpisode(episode)
        showLibraryMenu.value = false
    }
}
