/*
 * A callback bound to one subtitle track option; invoking it selects that track on the player
 * session using its group and track indices.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.MediaTrackOption

private class SelectSubtitleTrackAction(
    private val viewModel: AkiViewModel,
    private val track: MediaTrackOption
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectSubtitleTrack(track.groupIndex, track.trackIndex)
    }
}
