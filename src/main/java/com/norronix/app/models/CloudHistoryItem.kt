package com.norronix.app.models

/**
 * A history entry pulled from the cloud and mapped to local ids. timestamp is in milliseconds.
 */
data class CloudHistoryItem(
    val id: String,
    val name: String,
    val streamURL: String,
    val thumbnailURL: String?,
    val resumeSeconds: Double,
    val timestamp: Long,
    val durationSeconds: Double?,
    val parentId: String?,
    val isLive: Boolean,
    val contentType: String,
    val tmdbId: String?,
    val year: String?,
    val youTubeVideoId: String?,
)
