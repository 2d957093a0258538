/*
 * Holds one series decoded from JSON, with plot and cast as plain text.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both ids stay raw JSON, so numeric or text ids both decode.
 */
@Serializable
data class XtreamSeries(
    val series_id: JsonElement? = null,
    val category_id: JsonElement? = null,
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null
)
