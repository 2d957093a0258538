/*
 * Holds one movie entry decoded from JSON by kotlinx.serialization; every field defaults to null,
 * so missing keys decode without error.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields such as stream_id, rating and year are raw JsonElement, so they accept a JSON string or
 * number alike, and callers must convert them.
 */
@Serializable
data class XtreamMovie(
    val num: JsonElement? = null,
    val name: String? = null,
    val stream_id: JsonElement? = null,
    val stream_icon: String? = null,
    val category_id: JsonElement? = null,
    val container_extension: String? = null,
    val plot: String? = null,
    val rating: JsonElement? = null,
    val year: JsonElement? = null
)
