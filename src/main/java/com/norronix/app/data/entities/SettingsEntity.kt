/*
 * Persists app settings as rows of a Room table named settings, each identified by a string key
 * that falls back to "default" when the caller supplies none.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Since key is the primary key, entities sharing a key map to one row. Fields ending in Raw keep
 * values as stored strings, and the nullable fields may be saved as null.
 */
@Entity(tableName = "settings")
data class SettingsEntity(
    @PrimaryKey val key: String = "default",
    val refreshIntervalMinutes: Int,
    val diagnosticsEnabled: Boolean,
    val logoCacheTTLSeconds: Double,
    val epgCacheTTLSeconds: Double,
    val epgAutoUpdateIntervalDays: Int?,
    val epgLastUpdatedAt: Long?,
    val epgLastFailureAt: Long?,
    val epgLastFailureMessage: String?,
    val channelSelectionBehaviorRaw: String?,
    val autoExternalPlayerFallback: Boolean,
    val externalPlayerPath: String?,
    val autoExternalPlayerFallbackFailureThreshold: Int,
    val autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams: Boolean,
    val externalPlayerPathRulesRaw: String,
    val reachabilityPreflightEnabled: Boolean,
    val proxyURLString: String?,
    val customHTTPHeadersRaw: String,
    val lastSelectedLiveCategoryID: String?,
    val lastSelectedChannelID: String?,
    val primaryProviderID: String?,
    val providerHealthStatusesRaw: String?
)
