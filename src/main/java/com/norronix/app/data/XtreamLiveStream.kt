/*
 * Holds one live stream decoded from JSON, with its ids kept as raw JSON elements.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null, so missing keys still decode.
 */
@Serializable
data class XtreamLiveStream(
    val stream_id: JsonElement? = null,
    val category_id: JsonElement? = null,
    val name: String? = null,
    val stream_icon: String? = null,
    val epg_channel_id: String? = null
)
