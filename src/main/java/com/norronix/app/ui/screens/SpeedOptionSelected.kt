/*
 * Handles picking a playback speed by applying the speed fixed at construction to the view model's
 * player session, then hiding the speed menu.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class SpeedOptionSelected(
    private val viewModel: AkiViewModel,
    private val speed: Float,
    private val showSpeedMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playerSession.setPlaybackSpeed(speed)
        // Writing the shared Compose state makes composables that read it recompose with the menu
        // closed.
        showSpeedMenu.value = false
    }
}
