/*
 * Logs one Room row per provider operation, with its timing, success flag, optional error and
 * counts of channels, movies, series and EPG entries.
 */
package com.norronix.app.data.entities

/**
 * The id defaults to 0, so Room assigns a new key on insert; completion time and duration are
 * nullable.
 */
@androidx.room.Entity(tableName = "provider_refresh_events")
data class ProviderRefreshEventEntity(
    @androidx.room.PrimaryKey(autoGenerate = true) val id: Long = 0,
    val providerId: String,
    val operationType: String,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long?,
    val durationMillis: Long?,
    val succeeded: Boolean,
    val errorMessage: String? = null,
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val epgCount: Int = 0
)
