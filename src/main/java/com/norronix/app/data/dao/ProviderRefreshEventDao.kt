/*
 * Room queries over provider refresh events: a one-shot lookup of the newest event, a Flow of
 * recent events newest first, and an insert that replaces rows.
 */
package com.norronix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norronix.app.data.entities.ProviderRefreshEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProviderRefreshEventDao {
    /**
     * Returns null when the provider has no event of this operation type.
     */
    @Query("SELECT * FROM provider_refresh_events WHERE providerId = :providerId AND operationType = :operationType ORDER BY startedAtEpochMillis DESC LIMIT 1")
    suspend fun getLatestEvent(providerId: String, operationType: String): ProviderRefreshEventEntity?

    @Query("SELECT * FROM provider_refresh_events WHERE providerId = :providerId ORDER BY startedAtEpochMillis DESC LIMIT :limit")
    fun getRecentEvents(providerId: String, limit: Int = 10): Flow<List<ProviderRefreshEventEntity>>

    /**
     * A row with a conflicting key is replaced; the Long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: ProviderRefreshEventEntity): Long
}
