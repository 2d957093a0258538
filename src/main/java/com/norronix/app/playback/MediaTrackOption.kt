package com.norronix.app.playback

/**
 * One audio or subtitle track: its group and track index in the player's current tracks, and
 * whether the device can play it.
 */
data class MediaTrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String?,
    val selected: Boolean,
    val supported: Boolean,
)
