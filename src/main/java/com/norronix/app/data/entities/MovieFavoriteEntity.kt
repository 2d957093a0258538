package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for tracking movie/VOD favorites
 */
@Entity(tableName = "movie_favorites")
data class MovieFavoriteEntity(
    @PrimaryKey val movieID: String,
    val createdAt: Long
)
