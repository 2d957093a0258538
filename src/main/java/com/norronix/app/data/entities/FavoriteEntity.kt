/*
 * Room table of favourite channels, with at most one row per channelID.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val channelID: String,
    val createdAt: Long
)
