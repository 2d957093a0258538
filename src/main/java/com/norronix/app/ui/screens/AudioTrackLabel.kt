package com.norronix.app.ui.screens

import com.norronix.app.playback.MediaTrackOption

private object AudioTrackLabel : (MediaTrackOption) -> CharSequence {
    /**
     * A null language is shown as "und" rather than "null".
     */
    override fun invoke(track: MediaTrackOption): CharSequence =
        "${track.label}{language=${track.language ?: "und"},selected=${track.selected},supported=${track.supported}}"
}
