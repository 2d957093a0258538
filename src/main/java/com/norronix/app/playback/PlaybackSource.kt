package com.norronix.app.playback

import com.norronix.app.data.entities.ProviderEntity

/**
 * What the player session has loaded: a live channel, a movie or an episode, with the resolved
 * stream URL.
 */
data class PlaybackSource(
    val contentID: String,
    val title: String,
    val url: String,
    val provider: ProviderEntity?,
    val isLive: Boolean,
    val startPositionMs: Long = 0L,
)
