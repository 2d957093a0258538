package com.norronix.app.ui.screens

import com.norronix.app.playback.MediaTrackOption

private object SubtitleTrackLabel : (MediaTrackOption) -> CharSequence {
    /**
     * Same format as audio labels; a null language prints "und".
     */
    override fun invoke(track: MediaTrackOption): CharSequence =
        "${track.label}{language=${track.language ?: "und"},selected=${track.selected},supported=${track.supported}}"
}
