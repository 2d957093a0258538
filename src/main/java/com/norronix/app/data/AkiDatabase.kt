package com.norronix.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.dao.ProviderRefreshEventDao

/**
 * Bump version whenever an entity changes. Without a migration path, the fallback below rebuilds
 * the tables and discards stored data.
 */
@Database(
    entities = [com.norronix.app.models.Channel::class, com.norronix.app.models.ChannelGroup::class, com.norronix.app.models.Movie::class, com.norronix.app.models.Series::class, com.norronix.app.models.PlaybackPosition::class, com.norronix.app.models.EpgProgram::class, com.norronix.app.models.ProviderCatalogCache::class, com.norronix.app.models.ProviderCatgoryCache::class, com.norronix.app.models.ProviderEpgCache::class, com.norronix.app.models.ProviderRefreshEventRecord::class],
    version = 16,
    exportSchema = false
)
abstract class AkiDatabase : RoomDatabase() {
    abstract fun akiDao(): AkiDao
    abstract fun providerRefreshEventDao(): ProviderRefreshEventDao
    
    companion object {
        /**
         * Volatile so an instance set under the lock is seen by threads that read it without
         * locking.
         */
        @Volatile private var INSTANCE: AkiDatabase? = null
        
        /**
         * The NOT NULL columns need a DEFAULT so existing programme rows get '[]' and 0 when
         * SQLite adds them.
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
                // Uses applicationContext so the singleton does not keep an Activity alive. Only
                // 11→12 is declared, so any other upgrade goes through the destructive fallback.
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
