/*
 * Shows the live playback controls overlay as the content of an animated visibility block, passing
 * the current quality label and callbacks for the guide and track panels. Those callbacks only set
 * shared boolean states to true, so closing the panels depends on whoever else holds the same
 * states.
 */
package com.norronix.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.norronix.app.AkiViewModel
import com.norronix.app.playback.PlaybackVideoQuality

private class LiveControlsVisibilityContent(
    private val viewModel: AkiViewModel,
    private val onBack: () -> Unit,
    private val videoQuality: State<PlaybackVideoQuality?>,
    private val showingGuide: MutableState<Boolean>,
    private val showingTracks: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        LiveControlsOverlay(
                viewModel = viewModel,
                qualityLabel = videoQuality.value?.displayLabel,
                onBack = onBack,
                onGuide = remember { { showingGuide.value = true } },
                onTracks = remember { { showingTracks.value = true } }
            )
    }
}
