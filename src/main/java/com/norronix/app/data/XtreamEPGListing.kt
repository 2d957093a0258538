package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * start and end are "yyyy-MM-dd HH:mm:ss" texts; the timestamps are epoch seconds.
 */
@Serializable
data class XtreamEPGListing(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val start_timestamp: JsonElement? = null,
    val stop_timestamp: JsonElement? = null
)
