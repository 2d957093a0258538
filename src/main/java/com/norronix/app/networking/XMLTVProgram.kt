package com.norronix.app.networking

import java.util.Date

/**
 * XMLTV Program
 */
data class XMLTVProgram(
    val channelID: String,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val categories: List<String>,
    val episodeNumber: String?,
    val rating: String?,
    val iconURL: String?,
    val isNew: Boolean,
    val startDate: Date,
    val endDate: Date
)
