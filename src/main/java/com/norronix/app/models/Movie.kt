package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * A VOD title. providerMovieID is the provider's own id; the detail fields stay null until
 * fetchMovieDetails fills them.
 */
@Serializable
data class Movie(
    val id: String,
    val providerMovieID: String,
    val name: String,
    val categoryID: String? = null,
    val streamURL: String,
    val posterURL: String? = null,
    val backdropURL: String? = null,
    val summary: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val runtime: String? = null,
    val contentRating: String? = null,
    val releaseDate: String? = null,
    val trailerURL: String? = null,
    val cast: String? = null,
)
