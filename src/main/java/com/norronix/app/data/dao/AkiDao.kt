package com.norronix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.CategoryDistribution
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SeriesFavoriteEntity
import com.norronix.app.data.entities.SettingsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AkiDao {

    // ── Providers ──
    @Query("SELECT * FROM providers ORDER BY createdAt DESC")
    fun getAllProviders(): Flow<List<ProviderEntity>>

    @Query("SELECT * FROM providers WHERE id = :id")
    suspend fun getProviderById(id: String): ProviderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProvider(provider: ProviderEntity)

    /**
     * Matches by primary key; if no row matches, nothing is written, unlike insertProvider.
     */
    @Update
    suspend fun updateProvider(provider: ProviderEntity)

    @Query("DELETE FROM providers WHERE id = :id")
    suspend fun deleteProvider(id: String)

    @Query("UPDATE providers SET lastRefreshAt = :timestamp WHERE id = :id")
    suspend fun updateProviderRefreshTime(id: String, timestamp: Long)

    /**
     * Blanks both credentials but keeps the provider row.
     */
    @Query("UPDATE providers SET username = '', password = '' WHERE id = :id")
    suspend fun clearLegacyProviderPassword(id: String)

    /**
     * Trims whitespace, then every leading and trailing double quote. For example, `"bob"` and
     * `bob"` both become `bob`. Only values ending in a quote are matched. Returns the number of
     * rows changed.
     */
    @Query("""
        UPDATE providers
        SET username = TRIM(TRIM(username), '"')
        WHERE username LIKE '"%"' OR username LIKE '%"'
    """)
    suspend fun repairLegacyProviderUsernames(): Int

    // ── Channels ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<CachedChannelEntity>)

    @Query("DELETE FROM cached_channels WHERE providerID = :providerID")
    suspend fun deleteChannelsByProvider(providerID: String)

    @Query("SELECT * FROM cached_channels ORDER BY name")
    fun getAllCachedChannels(): Flow<List<CachedChannelEntity>>

    // ── Movies ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<CachedMovieEntity>)

    @Query("DELETE FROM cached_movies WHERE providerID = :providerID")
    suspend fun deleteMoviesByProvider(providerID: String)

    @Query("SELECT * FROM cached_movies ORDER BY name")
    fun getAllCachedMovies(): Flow<List<CachedMovieEntity>>

    // ── Series ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(series: List<CachedSeriesEntity>)

    @Query("DELETE FROM cached_series WHERE providerID = :providerID")
    suspend fun deleteSeriesByProvider(providerID: String)

    @Query("SELECT * FROM cached_series ORDER BY name")
    fun getAllCachedSeries(): Flow<List<CachedSeriesEntity>>

    // ── Groups ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<ChannelGroupEntity>)

    @Query("DELETE FROM channel_groups WHERE providerID = :providerID")
    suspend fun deleteGroupsByProvider(providerID: String)

    @Query("SELECT * FROM channel_groups ORDER BY title")
    fun getAllCachedGroups(): Flow<List<ChannelGroupEntity>>

    /**
     * Runs all four deletes and inserts in one transaction, so readers of the cached flows see
     * either the old catalog or the new one, never an empty or half-filled one. Rows of other
     * providers are not deleted.
     */
    @Transaction
    suspend fun replaceProviderCatalog(
        providerID: String,
        channels: List<CachedChannelEntity>,
        movies: List<CachedMovieEntity>,
        series: List<CachedSeriesEntity>,
        groups: List<ChannelGroupEntity>
    ) {
        deleteChannelsByProvider(providerID)
        deleteMoviesByProvider(providerID)
        deleteSeriesByProvider(providerID)
        deleteGroupsByProvider(providerID)
        insertChannels(channels)
        insertMovies(movies)
        insertSeries(series)
        insertGroups(groups)
    }

    // ── Favorites ──
    @Query("SELECT streamID FROM favorites")
    fun getFavoriteChannelIDs(): Flow<List<String>>

    /**
     * IGNORE keeps the existing row when a favorite is added twice, instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE streamID = :channelID")
    suspend fun deleteFavorite(channelID: String)

    // ── Movie Favorites ──
    @Query("SELECT streamID FROM movie_favorites")
    fun getFavoriteMovieIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMovieFavorite(favorite: MovieFavoriteEntity)

    @Query("DELETE FROM movie_favorites WHERE streamID = :movieID")
    suspend fun deleteMovieFavorite(movieID: String)

    // ── Series Favorites ──
    @Query("SELECT seriesID FROM series_favorites")
    fun getFavoriteSeriesIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSeriesFavorite(favorite: SeriesFavoriteEntity)

    @Query("DELETE FROM series_favorites WHERE seriesID = :seriesID")
    suspend fun deleteSeriesFavorite(seriesID: String)

    // ── History ──
    @Query("SELECT * FROM playback_history ORDER BY lastPlayedAt DESC LIMIT :limit")
    fun getHistory(limit: Int): Flow<List<PlaybackHistoryEntity>>

    /**
     * REPLACE overwrites the whole existing row for the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: PlaybackHistoryEntity)

    @Query("SELECT * FROM playback_history WHERE streamID = :contentID")
    suspend fun getHistoryItem(contentID: String): PlaybackHistoryEntity?

    @Query("UPDATE playback_history SET lastPosition = :positionSeconds, lastPlayedAt = :lastPlayedAt WHERE streamID = :contentID")
    suspend fun updateHistoryProgress(contentID: String, positionSeconds: Double, lastPlayedAt: Long)

    @Query("DELETE FROM playback_history WHERE streamID = :contentID")
    suspend fun deleteHistory(contentID: String)

    // ── EPG ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEPGPrograms(programs: List<EPGProgramEntity>)

    @Query("DELETE FROM epg_programs WHERE providerID = :providerID")
    suspend fun deleteEPGByProvider(providerID: String)

    /**
     * The comparison is strict, so a program ending exactly at minEndEpoch is excluded.
     */
    @Query("SELECT * FROM epg_programs WHERE channelID = :channelID AND endTime > :minEndEpoch ORDER BY startTime ASC")
    suspend fun getEPGProgramsForChannel(channelID: String, minEndEpoch: Long): List<EPGProgramEntity>

    /**
     * Overlap test: a program is kept if it ends after the window start and starts before the
     * window end. With a window of 100–200, a program from 50 to 150 is kept and one from 200 to
     * 260 is not. Rows come grouped by channel, in time order within each channel.
     */
    @Query("SELECT * FROM epg_programs WHERE providerID = :providerID AND endTime > :startTime AND startTime < :endTime ORDER BY channelID ASC, startTime ASC")
    suspend fun getRecentEPGForAllChannels(providerID: String, startTime: Long, endTime: Long): List<EPGProgramEntity>

    /**
     * Substring match on title or description. LIKE treats % and _ in the query as wildcards. Only
     * programs not yet ended are returned, at most 20.
     */
    @Query("SELECT * FROM epg_programs WHERE (title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%') AND endTime > :now ORDER BY startTime ASC LIMIT 20")
    suspend fun searchPrograms(query: String, now: Long): List<EPGProgramEntity>

    /**
     * Strict comparison: a program ending exactly at timestamp is kept.
     */
    @Query("DELETE FROM epg_programs WHERE endTime < :timestamp")
    suspend fun clearExpiredEPG(timestamp: Long)

    // ── Settings ──
    @Query("SELECT * FROM settings WHERE id = 1")
    fun getSettings(): Flow<SettingsEntity?>

    /**
     * getSettings reads only the row with id 1, so settings must be saved with that id to be seen.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettings(settings: SettingsEntity)

    // ── Stats ──
    @Query("SELECT COUNT(*) FROM cached_channels WHERE providerID = :providerID")
    suspend fun getChannelCount(providerID: String): Int

    @Query("SELECT COUNT(*) FROM cached_movies WHERE providerID = :providerID")
    suspend fun getMovieCount(providerID: String): Int

    @Query("SELECT COUNT(*) FROM cached_series WHERE providerID = :providerID")
    suspend fun getSeriesCount(providerID: String): Int

    @Query("SELECT COUNT(*) FROM channel_groups WHERE providerID = :providerID")
    suspend fun getGroupCount(providerID: String): Int

    /**
     * Returns the six largest groups; null and blank titles are left out. Equal counts are ordered
     * case-insensitively, but grouping stays case-sensitive, so "News" and "news" count
     * separately.
     */
    @Query("""
        SELECT channels.group_title, COUNT(*) AS count
        FROM cached_channels AS channels
        WHERE channels.providerID = :providerID
          AND channels.group_title IS NOT NULL
          AND TRIM(channels.group_title) != ''
        GROUP BY channels.group_title
        ORDER BY count DESC, channels.group_title COLLATE NOCASE ASC
        LIMIT 6
    """)
    suspend fun getCategoryDistribution(providerID: String): List<CategoryDistribution>

    /**
     * DISTINCT counts a channel once however many programs it has. Programs are matched by
     * channelID only, whatever their own providerID.
     */
    @Query("""
        SELECT COUNT(DISTINCT channels.streamID)
        FROM cached_channels AS channels
        INNER JOIN epg_programs AS programs ON programs.channelID = channels.streamID
        WHERE channels.providerID = :providerID
    """)
    suspend fun getEpgMappedChannelCount(providerID: String): Int
}
