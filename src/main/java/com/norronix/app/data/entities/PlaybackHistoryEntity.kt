/*
 * Room table holding one watch-history row per channelID, with the last playback time and resume
 * position in seconds; contentType defaults to "channel".
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class PlaybackHistoryEntity(
    @PrimaryKey val channelID: String,
    val channelName: String,
    val streamURL: String,
    val thumbnailURL: String? = null,
    val lastPlayedAt: Long,
    val positionSeconds: Double,
    val parentID: String? = null,
    val contentType: String = "channel",
)
