/*
 * Holds one series episode decoded from JSON; every field defaults to null, so keys missing from
 * the JSON still decode.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The JsonElement fields take any JSON value, whether string or number, so callers must convert
 * them before use.
 */
@Serializable
data class XtreamEpisode(
    val id: JsonElement? = null,
    val title: String? = null,
    val container_extension: JsonElement? = null,
    val season: JsonElement? = null,
    val episode_num: JsonElement? = null,
    val info: XtreamEpisodeInfo? = null,
    val custom_sid: String? = null,
    val direct_source: String? = null
)
