package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.MediaTrackOption

private class SelectSubtitleTrack(
    private val viewModel: AkiViewModel,
    private val track: MediaTrackOption,
) : () -> Unit {
    override fun invoke() {
        // Uses groupIndex and trackIndex captured when this handler was built.
        viewModel.playerSession.selectSubtitleTrack(track.groupIndex, track.trackIndex)
    }
}
