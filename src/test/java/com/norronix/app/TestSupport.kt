/*
 * Resets process-wide state that Robolectric keeps from one test to the next. resetAppSingletons
 * first frees the Compose main dispatcher, then uses reflection to null each listed static field,
 * closing the value first when it is an AkiDatabase. Tests call it before building any model,
 * WorkManager or database, so those singletons are built again for the current application instead
 * of an earlier test's.
 */
package com.norronix.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import com.norronix.app.assistant.AssistantWatchlistCatalog
import com.norronix.app.assistant.AssistantWatchlistEngine
import com.norronix.app.data.AkiDatabase
import com.norronix.app.watchlist.WatchlistCloudSync
import com.norronix.app.watchlist.WatchlistStore
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Robolectric gives each test a fresh application and data folder, but process-wide singletons
 * outlive it; tests call this first so each starts from an empty app.
 */
fun resetAppSingletons() {
    unjamComposeDispatcher()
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
        // A null receiver works because every listed field is static.
        field.set(null, null)
    }
}

/**
 * Compose's AndroidUiDispatcher is one per process and posts at most one callback at a time to the
 * main looper. When a test ends with that callback queued, Robolectric drops it with the looper's
 * queue and the dispatcher waits for it forever, so later tests never apply state changes
 * (GlobalSnapshotManager runs on it) and their screens stop updating. Clear its flags and dispatch
 * once, so whatever it holds runs on this test's looper.
 */
private fun unjamComposeDispatcher() {
    // The dispatcher is the ContinuationInterceptor element of the Main context.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val field = { name: String -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true } }
    // Both flags are cleared while holding the dispatcher's lock object.
    synchronized(field("lock").get(dispatcher)) {
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }
    // An empty task makes the dispatcher post a new callback on this test's main looper, and that
    // callback runs whatever it still holds.
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}
