package com.norronix.app

import com.norronix.app.assistant.AssistantWatchlistCatalog
import com.norronix.app.assistant.AssistantWatchlistEngine
import com.norronix.app.data.AkiDatabase
import com.norronix.app.watchlist.WatchlistCloudSync
import com.norronix.app.watchlist.WatchlistStore

/**
 * Robolectric gives each test a fresh application and data folder, but process-wide singletons
 * outlive it; tests call this first so each starts from an empty app.
 */
fun resetAppSingletons() {
    listOf(
        AkiDatabase::class.java to "INSTANCE",
        WatchlistStore::class.java to "instance",
        WatchlistCloudSync::class.java to "instance",
        AssistantWatchlistEngine::class.java to "instance",
        AssistantWatchlistCatalog::class.java to "instance",
    ).forEach { (type, name) ->
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? AkiDatabase)?.close()
        field.set(null, null)
    }
}
