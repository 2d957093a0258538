package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.MediaTrackOption

private class SelectAudioTrack(
    private val viewModel: AkiViewModel,
    private val track: MediaTrackOption,
) : () -> Unit {
    override fun invoke() {
        // Uses groupIndex and trackIndex captured when this handler was built.
        viewModel.playerSession.selectAudioTrack(track.groupIndex, track.trackIndex)
    }
}
