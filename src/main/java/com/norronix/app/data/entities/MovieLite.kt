package com.norronix.app.data.entities

/**
 * Not an entity: the few cached movie fields the history pull needs.
 */
data class MovieLite(
    val tmdbID: String?,
    val year: String?
)
