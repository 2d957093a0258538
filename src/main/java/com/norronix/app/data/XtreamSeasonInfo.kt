/*
 * Holds one season decoded from JSON, with season_number kept as raw JSON; missing keys give null.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamSeasonInfo(
    val season_number: JsonElement? = null,
    val name: String? = null,
    val cover: String? = null
)
