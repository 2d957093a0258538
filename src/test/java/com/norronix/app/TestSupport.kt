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
        // The activities' default view-model factory keeps the first test's application.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        // WorkManager likewise keeps the first test's application (and so its workers' context).
        androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance",
        androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance",
    ).forEach { (type, name) ->
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? AkiDatabase)?.close()
        field.set(null, null)
    }
}
