package com.norronix.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.norronix.app.AkiViewModel

@Composable
private fun AnimatedVisibilityScope.VodControlsContent(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
    playbackSpeed: State<Float>,
    showAudioSubMenu: MutableState<Boolean>,
    showSpeedMenu: MutableState<Boolean>,
    showLibraryMenu: MutableState<Boolean>,
) {
    VODControlsOverlay(
        viewModel = viewModel,
        onBack = onBack,
        playbackSpeed = playbackSpeed.value,
        onAudioSubClick = remember { { showAudioSubMenu.value = true } },
        onSpeedClick = remember { { showSpeedMenu.value = true } },
        onLibraryClick = remember { { showLibraryMenu.value = true } },
    )
}
