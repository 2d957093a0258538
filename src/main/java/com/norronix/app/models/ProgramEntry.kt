package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * One guide programme. Both epochs are in seconds.
 */
@Serializable
data class ProgramEntry(
    val id: String,
    val channelID: String,
    val title: String,
    val subtitle: String? = null,
    val summary: String? = null,
    val categories: List<String> = emptyList(),
    val episodeNumber: String? = null,
    val contentRating: String? = null,
    val iconURL: String? = null,
    val isNew: Boolean = false,
    val startDateEpoch: Long,
    val endDateEpoch: Long,
    val cast: String? = null,
)
