/*
 * Holds episode metadata decoded by kotlinx.serialization; each field defaults to null when its
 * key is missing.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names serve as JSON keys; rating stays a raw JsonElement, so any JSON value type
 * decodes.
 */
@Serializable
data class XtreamEpisodeInfo(
    val plot: String? = null,
    val duration: String? = null,
    val movie_image: String? = null,
    val releasedate: String? = null,
    val rating: JsonElement? = null
)
