/*
 * Holds one category decoded from JSON, with category_id kept as a raw JSON value of any type.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamCategory(
    val category_id: JsonElement? = null,
    val category_name: String? = null
)
