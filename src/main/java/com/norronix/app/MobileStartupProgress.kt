/*
 * Holds the startup screen's state: a title, a status line, a progress value that defaults to
 * 0.06, and counts of loaded channels, movies, series and EPG channels.
 */
package com.norronix.app

data class MobileStartupProgress(
    val title: String = "Preparing NorroNix",
    val status: String = "Restoring your providers and library…",
    val progress: Float = 0.06f,
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val epgChannelCount: Int = 0,
)
