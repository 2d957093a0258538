/*
 * Room entity for one cached movie of a provider, keyed by id and indexed on providerID then
 * categoryID for filtering by provider and category.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cached_movies",
    indices = [Index(value = ["providerID", "categoryID"])]
)
/**
 * The primary key id is a separate field from providerMovieID; year and rating are kept as
 * nullable text, not numbers.
 */
data class CachedMovieEntity(
    @PrimaryKey
    val id: String,
    val providerID: String,
    val providerMovieID: String,
    val name: String,
    val categoryID: String? = null,
    val streamURL: String,
    val posterURL: String? = null,
    val backdropURL: String? = null,
    val summary: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val cast: String? = null
)
