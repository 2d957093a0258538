/*
 * Video dimensions; the display label is built from the height alone.
 */
package com.norronix.app.playback

/**
 * Size of the video being shown; 1920x1080 reads "1080p".
 */
data class PlaybackVideoQuality(val width: Int, val height: Int) {
    val displayLabel: String
        get() = "${height}p"
}
