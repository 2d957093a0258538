package com.norronix.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norronix.app.workers.MobileEpgSyncWorker
import com.norronix.stubs.IptvStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background guide refresh that the app schedules at start, run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class WorkerTest {
    @Test fun backgroundRefreshFillsTheGuide() {
        val app = ApplicationProvider.getApplicationContext<AkiApplication>()
        // The app's start scheduled it (its network constraint is never met under Robolectric).
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MobileEpgSyncWorker").get()
        assertTrue(scheduled.single().tags.contains(MobileEpgSyncWorker::class.java.name))
        resetAppSingletons()
        val iptv = IptvStubServer().apply { start() }
        try {
            val repository = AkiViewModelDependencies.production(app).repository
            val provider = runBlocking { repository.saveProvider("Demo", "xtream", iptv.baseUrl, "demo", "demo123") }
            val workManager = WorkManager.getInstance(app)
            val request = OneTimeWorkRequestBuilder<MobileEpgSyncWorker>().build()
            workManager.enqueue(request)
            val end = System.currentTimeMillis() + 20_000
            while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true) {
                check(System.currentTimeMillis() < end) { "worker did not finish" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
            assertTrue(runBlocking { repository.getRecentEPGForAllChannels(provider.id) }.isNotEmpty())
        } finally {
            iptv.stop()
        }
    }
}
