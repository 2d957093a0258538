/*
 * Room table of scheduled guide programmes, each keyed by id and linked to a channel and provider,
 * with start and end times stored as Long epoch values.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The channelID plus startEpoch index suits per-channel time-range lookups, while the
 * single-column indices cover startEpoch or providerID alone.
 */
@Entity(
    tableName = "epg_programs",
    indices = [
        Index(value = ["channelID", "startEpoch"]),
        Index(value = ["startEpoch"]),
        Index(value = ["providerID"])
    ]
)
data class EPGProgramEntity(
    @PrimaryKey val id: String,
    val channelID: String,
    val title: String,
    val subtitle: String? = null,
    val summary: String?,
    val categoriesRaw: String = "[]",
    val episodeNumber: String? = null,
    val contentRating: String? = null,
    val iconURL: String? = null,
    val isNew: Boolean = false,
    val startEpoch: Long,
    val endEpoch: Long,
    val providerID: String,
    val cast: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
