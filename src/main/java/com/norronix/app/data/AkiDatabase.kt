/*
 * Room database at schema version 17 over twelve entity tables, exposing two DAOs and built lazily
 * as one shared instance per process. Callers go through getDatabase, which creates the database
 * on first use under a lock and then hands the same object back. Only the upgrade from 11 to 12
 * has a hand-written migration; any other version gap goes to destructive migration, which drops
 * and recreates the tables and loses their rows.
 */
package com.norronix.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.dao.ProviderRefreshEventDao

@Database(
    entities = [com.norronix.app.data.entities.CachedChannelEntity::class, com.norronix.app.data.entities.ChannelGroupEntity::class, com.norronix.app.data.entities.CachedMovieEntity::class, com.norronix.app.data.entities.CachedSeriesEntity::class, com.norronix.app.data.entities.PlaybackHistoryEntity::class, com.norronix.app.data.entities.EPGProgramEntity::class, com.norronix.app.data.entities.ProviderEntity::class, com.norronix.app.data.entities.FavoriteEntity::class, com.norronix.app.data.entities.MovieFavoriteEntity::class, com.norronix.app.data.entities.SeriesFavoriteEntity::class, com.norronix.app.data.entities.SettingsEntity::class, com.norronix.app.data.entities.ProviderRefreshEventEntity::class],
    version = 17,
    exportSchema = false
)
abstract class AkiDatabase : RoomDatabase() {
    abstract fun akiDao(): AkiDao
    abstract fun providerRefreshEventDao(): ProviderRefreshEventDao
    
    companion object {
        /**
         * Volatile makes a finished instance visible to other threads that read it on the unlocked
         * fast path in getDatabase.
         */
        @Volatile private var INSTANCE: AkiDatabase? = null
        
        /**
         * Adds six epg_programs columns while keeping existing rows. SQLite needs a default for
         * the NOT NULL columns, so old rows get '[]' for categoriesRaw and 0 for isNew.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN subtitle TEXT")
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN categoriesRaw TEXT NOT NULL DEFAULT '[]'")
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN episodeNumber TEXT")
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN contentRating TEXT")
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN iconURL TEXT")
                database.execSQL("ALTER TABLE epg_programs ADD COLUMN isNew INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getDatabase(context: Context): AkiDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again under the lock, so a thread that was waiting returns the instance
                // another thread just built instead of building a second one.
                INSTANCE?.let { return it }
                // The application context is used so the singleton keeps no reference to a
                // shorter-lived context such as an activity.
                val instance = Room.databaseBuilder(context.applicationContext, AkiDatabase::class.java, "aki_database")
                    .addMigrations(MIGRATION_11_12)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
