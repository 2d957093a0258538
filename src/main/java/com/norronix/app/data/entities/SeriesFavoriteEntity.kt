/*
 * Stores one Room row per favorite series, keyed by seriesID, with its creation time.
 */
package com.norronix.app.data.entities

@androidx.room.Entity(tableName = "series_favorites")
data class SeriesFavoriteEntity(
    @androidx.room.PrimaryKey val seriesID: String,
    val createdAt: Long
)
