/*
 * Closed set of player states; all are singletons except Failed, which carries the message to
 * show.
 */
package com.norronix.app.playback

/**
 * What the player session is doing; the player screens check it with `is`.
 */
sealed class PlaybackState {
    data object Idle : PlaybackState()
    data object Buffering : PlaybackState()
    data object Playing : PlaybackState()
    data object Paused : PlaybackState()
    data object Ended : PlaybackState()
    data class Failed(val message: String) : PlaybackState()
}
