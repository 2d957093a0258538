/*
 * Room DAO over a local cache of providers, their catalogs (channels, movies, series, groups),
 * favorites, watch history, EPG programs, settings and per-provider counts. Queries that return
 * Flow emit again whenever their tables change, while suspend functions run once and return. A
 * catalog refresh goes through replaceProviderCatalog, which swaps a provider's four catalog
 * tables inside one transaction. EPG rows are kept per provider and pruned by end time. The
 * history methods match content ids against the channelID column.
 */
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
import com.norronix.app.data.entities.MovieLite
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

    /**
     * Returns null when no provider has this id.
     */
    @Query("SELECT * FROM providers WHERE id = :id")
    suspend fun getProviderById(id: String): ProviderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProvider(provider: ProviderEntity)

    @Update
    suspend fun updateProvider(provider: ProviderEntity)

    @Query("DELETE FROM providers WHERE id = :id")
    suspend fun deleteProvider(id: String)

    /**
     * Touches only lastRefreshedAt; an unknown id updates no row and raises no error.
     */
    @Query("UPDATE providers SET lastRefreshedAt = :timestamp WHERE id = :id")
    suspend fun updateProviderRefreshTime(id: String, timestamp: Long)

    /**
     * Blanks both username and password on the matching row, not the password alone.
     */
    @Query("UPDATE providers SET username = '', password = '' WHERE id = :id")
    suspend fun clearLegacyProviderPassword(id: String)

    /**
     * Whitespace is trimmed first, then double-quote characters at either end, so "alice" in
     * quotes becomes alice. A username that only starts with a quote fails both LIKE patterns and
     * is left as it is.
     */
    @Query("""
        UPDATE providers
        SET username = TRIM(TRIM(username), '"')
        WHERE username LIKE '"%"' OR username LIKE '%"'
    """)
    /**
     * The Int is the number of rows updated, so 0 means no username needed repair.
     */
    suspend fun repairLegacyProviderUsernames(): Int

    // ── Channels ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<CachedChannelEntity>)

    /**
     * Like the other per-provider deletes, this runs inside replaceProviderCatalog before the
     * fresh rows are written.
     */
    @Query("DELETE FROM cached_channels WHERE providerID = :providerID")
    suspend fun deleteChannelsByProvider(providerID: String)

    /**
     * Reads every provider's channels, not one provider's, sorted by name.
     */
    @Query("SELECT * FROM cached_channels ORDER BY name")
    fun getAllCachedChannels(): Flow<List<CachedChannelEntity>>

    // ── Movies ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<CachedMovieEntity>)

    @Query("DELETE FROM cached_movies WHERE providerID = :providerID")
    suspend fun deleteMoviesByProvider(providerID: String)

    @Query("SELECT * FROM cached_movies ORDER BY name")
    fun getAllCachedMovies(): Flow<List<CachedMovieEntity>>

    /** No TMDB id is cached, so tmdbID is always null. */
    @Query("SELECT NULL AS tmdbID, year FROM cached_movies WHERE id = :id")
    suspend fun getMovieLite(id: String): MovieLite?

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

    @Query("SELECT * FROM channel_groups ORDER BY name")
    fun getAllCachedGroups(): Flow<List<ChannelGroupEntity>>

    /**
     * Runs in one database transaction: if any insert throws, the deletes roll back too and the
     * provider keeps its previous catalog. Deleting first removes rows the new lists no longer
     * contain; in the reverse order the deletes would wipe the rows just written. Only rows with
     * this providerID are deleted.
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
        // REPLACE lets an entity whose key matches a row still present after the deletes overwrite
        // that row instead of failing.
        insertChannels(channels)
        insertMovies(movies)
        insertSeries(series)
        insertGroups(groups)
    }

    // ── Favorites ──
    @Query("SELECT channelID FROM favorites")
    fun getFavoriteChannelIDs(): Flow<List<String>>

    /**
     * IGNORE skips a favorite that conflicts with an existing row, so adding the same one twice is
     * a silent no-op.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFavorite(favorite: FavoriteEntity)

    /**
     * Conflicting entries are skipped one by one while the rest of the list is still inserted; the
     * movie and series favorite inserts below follow the same rule.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllFavorites(favorites: List<FavoriteEntity>)

    @Query("DELETE FROM favorites WHERE channelID = :channelID")
    suspend fun deleteFavorite(channelID: String)

    // ── Movie Favorites ──
    @Query("SELECT movieID FROM movie_favorites")
    fun getFavoriteMovieIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMovieFavorite(favorite: MovieFavoriteEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllMovieFavorites(favorites: List<MovieFavoriteEntity>)

    @Query("DELETE FROM movie_favorites WHERE movieID = :movieID")
    suspend fun deleteMovieFavorite(movieID: String)

    // ── Series Favorites ──
    @Query("SELECT seriesID FROM series_favorites")
    fun getFavoriteSeriesIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSeriesFavorite(favorite: SeriesFavoriteEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllSeriesFavorites(favorites: List<SeriesFavoriteEntity>)

    @Query("DELETE FROM series_favorites WHERE seriesID = :seriesID")
    suspend fun deleteSeriesFavorite(seriesID: String)

    // ── History ──
    @Query("SELECT * FROM watch_history ORDER BY lastPlayedAt DESC LIMIT :limit")
    fun getHistory(limit: Int): Flow<List<PlaybackHistoryEntity>>

    /**
     * REPLACE swaps out a whole conflicting row, so every field is rewritten, unlike
     * updateHistoryProgress, which changes only position and time and does nothing if no row
     * exists yet.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: PlaybackHistoryEntity)

    /**
     * contentID is compared with the channelID column, as in every history query here; null means
     * nothing is stored for it.
     */
    @Query("SELECT * FROM watch_history WHERE channelID = :contentID")
    suspend fun getHistoryItem(contentID: String): PlaybackHistoryEntity?

    @Query("UPDATE watch_history SET positionSeconds = :positionSeconds, lastPlayedAt = :lastPlayedAt WHERE channelID = :contentID")
    suspend fun updateHistoryProgress(contentID: String, positionSeconds: Double, lastPlayedAt: Long)

    @Query("DELETE FROM watch_history WHERE channelID = :contentID")
    suspend fun deleteHistory(contentID: String)

    // ── EPG ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEPGPrograms(programs: List<EPGProgramEntity>)

    /**
     * Drops all of a provider's programs regardless of time, unlike clearExpiredEPG.
     */
    @Query("DELETE FROM epg_programs WHERE providerID = :providerID")
    suspend fun deleteEPGByProvider(providerID: String)

    /**
     * The comparison is strict: with minEndEpoch 1000, a program ending at 1000 is left out and
     * one ending at 1001 is kept, earliest start first.
     */
    @Query("SELECT * FROM epg_programs WHERE channelID = :channelID AND endEpoch > :minEndEpoch ORDER BY startEpoch ASC")
    suspend fun getEPGProgramsForChannel(channelID: String, minEndEpoch: Long): List<EPGProgramEntity>

    /**
     * Overlap test against the window: with startTime 100 and endTime 200, a program from 50 to
     * 150 is returned, while 200–260 and 40–100 are not. Rows come grouped by channel, each
     * channel's programs in start order.
     */
    @Query("SELECT * FROM epg_programs WHERE providerID = :providerID AND endEpoch > :startTime AND startEpoch < :endTime ORDER BY channelID ASC, startEpoch ASC")
    suspend fun getRecentEPGForAllChannels(providerID: String, startTime: Long, endTime: Long): List<EPGProgramEntity>

    /**
     * Substring match on title or summary. LIKE treats % and _ in the query as wildcards. Only
     * programs not yet ended are returned, at most 20.
     */
    @Query("SELECT * FROM epg_programs WHERE (title LIKE '%' || :query || '%' OR summary LIKE '%' || :query || '%') AND endEpoch > :now ORDER BY startEpoch ASC LIMIT 20")
    suspend fun searchPrograms(query: String, now: Long): List<EPGProgramEntity>

    /**
     * Only strictly earlier ends are deleted, so a program whose endEpoch equals timestamp is
     * kept.
     */
    @Query("DELETE FROM epg_programs WHERE endEpoch < :timestamp")
    suspend fun clearExpiredEPG(timestamp: Long)

    // ── Settings ──
    @Query("SELECT * FROM settings WHERE `key` = 'default'")
    fun getSettings(): Flow<SettingsEntity?>

    /**
     * getSettings reads only the row with key "default", so settings must be saved with that key to
     * be seen.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettings(settings: SettingsEntity)

    // ── Stats ──
    @Query("SELECT COUNT(*) FROM cached_channels WHERE providerID = :providerID")
    suspend fun getChannelCount(providerID: String): Int

    /**
     * These counts return 0, not null, for a provider with no rows.
     */
    @Query("SELECT COUNT(*) FROM cached_movies WHERE providerID = :providerID")
    suspend fun getMovieCount(providerID: String): Int

    @Query("SELECT COUNT(*) FROM cached_series WHERE providerID = :providerID")
    suspend fun getSeriesCount(providerID: String): Int

    @Query("SELECT COUNT(*) FROM channel_groups WHERE providerID = :providerID")
    suspend fun getGroupCount(providerID: String): Int

    /**
     * Returns the six largest groups; channels without a group are left out. The name comes from
     * the cached group, and equal counts are ordered by it case-insensitively.
     */
    @Query("""
        SELECT channels.groupID AS categoryId, cat.name AS categoryName, COUNT(*) AS count
        FROM cached_channels AS channels
        LEFT JOIN channel_groups AS cat ON cat.id = channels.groupID
        WHERE channels.providerID = :providerID
          AND channels.groupID IS NOT NULL
          AND TRIM(channels.groupID) != ''
        GROUP BY channels.groupID
        ORDER BY count DESC, cat.name COLLATE NOCASE ASC
        LIMIT 6
    """)
    /**
     * Because of the LEFT JOIN, a groupID with no matching channel_groups row is still counted,
     * with a null categoryName. Ids made only of whitespace are excluded by the TRIM test.
     */
    suspend fun getCategoryDistribution(providerID: String): List<CategoryDistribution>

    /**
     * DISTINCT counts a channel once however many programs it has; for example, 3 channels with 40
     * programs each give 3. The programs' own providerID and times are not checked, so past
     * programs count too.
     */
    @Query("""
        SELECT COUNT(DISTINCT channels.id)
        FROM cached_channels AS channels
        INNER JOIN epg_programs AS programs ON programs.channelID = channels.id
        WHERE channels.providerID = :providerID
    """)
    suspend fun getEpgMappedChannelCount(providerID: String): Int
}
