/*
 * Runs MobileEpgSyncWorker through WorkManager under Robolectric and checks that it writes guide
 * rows for a saved Xtream provider. The first test enqueues a one-time request directly. The
 * second follows the app's own path: startup, the resume sync, a user interval change, then a
 * faked validated network that meets the periodic work's constraint. Both tests reset singletons
 * only after reading or cancelling the start's work, because the reset swaps in a new WorkManager
 * and database.
 */
package com.norronix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norronix.app.workers.MobileEpgSyncWorker
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The background guide refresh that the app schedules at start, run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class WorkerTest {
    @Test fun backgroundRefreshFillsTheGuide() {
        val app = ApplicationProvider.getApplicationContext<AkiApplication>()
        // The app's start scheduled it (its network constraint is never met under Robolectric).
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MobileEpgSyncWorker").get()
        // WorkManager tags each request with its worker's class name, so the scheduled work must
        // be this worker.
        assertTrue(scheduled.single().tags.contains(MobileEpgSyncWorker::class.java.name))
        // Done after the check, so the rest of the test uses a fresh WorkManager and database.
        resetAppSingletons()
        val iptv = IptvStubServer().apply { start() }
        try {
            val repository = AkiViewModelDependencies.production(app).repository
            val provider = runBlocking { repository.saveProvider("Demo", "xtream", iptv.baseUrl, "demo", "demo123") }
            val workManager = WorkManager.getInstance(app)
            val request = OneTimeWorkRequestBuilder<MobileEpgSyncWorker>().build()
            workManager.enqueue(request)
            val end = System.currentTimeMillis() + 20_000
            // isFinished also covers failed and cancelled runs, so success is asserted separately
            // after the loop.
            while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true) {
                check(System.currentTimeMillis() < end) { "worker did not finish" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
            // The run must have stored guide rows for the provider.
            assertTrue(runBlocking { repository.getRecentEPGForAllChannels(provider.id) }.isNotEmpty())
        } finally {
            iptv.stop()
        }
    }

    /** The app's start, the resume sync's settings pull and the user's interval, then a network that WorkManager accepts. */
    @Test fun scheduledRunFinishesAfterResumeSyncAndUserInterval() {
        val app = ApplicationProvider.getApplicationContext<AkiApplication>()
        // The start scheduled on the WorkManager that the reset replaces; cancelled, so the new one holds only what follows.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        resetAppSingletons()
        val iptv = IptvStubServer().apply { start() }
        val backend = BackendStubServer().apply { start() }
        System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
        val store = ViewModelStore()
        try {
            val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AkiViewModel::class.java]
            waitFor { model.isStartupComplete }
            model.triggerCloudSync()
            // cloudSyncJob is private, so it is read by reflection; waiting for it to complete
            // means the sync's settings pull is done before the user's change.
            val sync = AkiViewModel::class.java.getDeclaredField("cloudSyncJob").apply { isAccessible = true }
            waitFor { (sync.get(model) as Job?)?.isCompleted == true }
            // 360 minutes must appear on the periodic work as 6 × 3600000 ms.
            model.updateSettings(model.settings.value!!.copy(refreshIntervalMinutes = 360))
            val workManager = WorkManager.getInstance(app)
            waitFor { workManager.getWorkInfosForUniqueWork("MobileEpgSyncWorker").get().single().periodicityInfo?.repeatIntervalMillis == 6 * 3600_000L }
            val repository = AkiViewModelDependencies.production(app).repository
            // Saved after the schedule change, so only the scheduled run can fill its guide.
            val provider = runBlocking { repository.saveProvider("River Xtream", "xtream", iptv.baseUrl, "demo", "demo123") }

            // Giving the active network the INTERNET and VALIDATED capabilities and notifying
            // every registered callback is what lets the scheduled run's network constraint be
            // met.
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivity.activeNetwork!!
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
            waitFor { runBlocking { repository.getRecentEPGForAllChannels(provider.id) }.isNotEmpty() }
        } finally {
            // Clearing the store ends the model before the servers stop.
            store.clear()
            iptv.stop()
            backend.stop()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
