/*
 * Exercises the app's backend syncing against a BackendStubServer and an IptvStubServer, both
 * created and started for each test instance. View models come from ViewModelProvider with the
 * default AndroidViewModelFactory, as an activity would get them, and clearing their stores in
 * tearDown ends each model before the servers stop. Tests seed the backend by posting JSON to its
 * sync endpoints, then check what a model or the repository pulled, and read backend.received to
 * see what the app pushed. The reset rule runs before each test and setUp sets the base URL before
 * any model is built.
 */
package com.norronix.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norronix.app.networking.LicenseActionResult
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's backend jobs against the backend stand-in: settings and provider sync, licence gate, update notice. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @get:Rule(order = 0) val reset = object : ExternalResource() { override fun before() = resetAppSingletons() }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Started in the field initialiser, which runs for each new test instance before the rules and
     * setUp.
     */
    private val backend = BackendStubServer().apply { start() }
    private val iptv = IptvStubServer().apply { start() }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The stores of every model built, cleared in tearDown so each model is ended.
     */
    private val stores = mutableListOf<ViewModelStore>()

    @Before fun setUp() {
        System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
    }

    @After fun tearDown() {
        stores.forEach { it.clear() }
        backend.stop()
        iptv.stop()
    }

    /** The view model as the activity gets it (default factory, production dependencies). */
    private fun viewModel() = ViewModelStore().also { stores += it }
        .let { ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AkiViewModel::class.java] }

    /**
     * This wait only runs what is already due on the main looper and never moves its clock; it
     * gives up after 15 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun cloudHistoryJoinsContinueWatching() {
        // Sync URLs are keyed by the device id, so the history is posted under the id the model
        // will pull with.
        val device = DeviceIdentityManager.getOrCreateDeviceID(app)
        // position_seconds arrives as the string "75", and the model must read it as 75.0.
        val history = """{"history":[{"history_key":"cloud-movie-7","name":"Harbour Run","stream_url":"http://127.0.0.1:9/movie/7.mkv","position_seconds":"75","recorded_at":"1700000000","content_type":"movie"}]}"""
        OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/api/v1/sync/history/$device")
            .post(history.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val model = viewModel()
        model.triggerCloudSync()
        waitFor("pulled history") { model.recentHistory.value.any { it.channelName == "Harbour Run" } }
        // single() also shows that the pulled entry is the only history item.
        assertEquals(75.0, model.recentHistory.value.single().positionSeconds, 0.0)
    }

    @Test fun providersAndSettingsRestoredOnFreshInstall() {
        val first = viewModel()
        first.triggerCloudSync()
        // Waits for both startup and the first settings, because the copy below needs a non-null
        // value.
        waitFor("stored settings") { first.isStartupComplete && first.settings.value != null }
        first.addProvider("Stub TV", "xtream", iptv.baseUrl, "demo", "demo123")
        first.addProvider("Playlist", "m3u", "${iptv.baseUrl}/playlist.m3u", null, null)
        // The body must carry both the Xtream password and the playlist URL, so the wait holds
        // only once one push includes both providers.
        waitFor("providers push") { backend.received.any { it.method == "POST" && "/sync/providers/" in it.path && "demo123" in it.body && "playlist.m3u" in it.body } }
        // 720 minutes is checked later as a 12-hour period on the restored background work.
        first.updateSettings(first.settings.value!!.copy(refreshIntervalMinutes = 720, customHTTPHeadersRaw = "X-Test: 1"))
        waitFor("settings push") { backend.received.any { it.method == "POST" && "/sync/settings/" in it.path } }

        // Fresh install: a new database, the same device id, the start's default schedule; the resume sync restores.
        stores.forEach { it.clear() }
        resetAppSingletons()
        app.deleteDatabase("aki_database")
        (app as AkiApplication).scheduleBackgroundRefresh(30)
        val second = viewModel()
        // The sources arrive after the start has loaded the (empty) list.
        waitFor("fresh start") { second.isStartupComplete }
        second.triggerCloudSync()
        waitFor("restored settings") { second.settings.value?.refreshIntervalMinutes == 720 }
        assertEquals("X-Test: 1", second.settings.value!!.customHTTPHeadersRaw)
        waitFor("restored sources") { second.providers.value.size == 2 }
        val xtream = second.providers.value.single { it.sourceKind == "xtream" }
        // The password must come back through the credential store, not only the provider row.
        assertEquals("demo123", second.storedPassword(xtream.id))
        val repository = AkiViewModelDependencies.production(app).repository
        // The restored Xtream source is refreshed too: its 3 channels reach the repository.
        waitFor("restored catalogue") { runBlocking { repository.getChannelCount(xtream.id) } == 3 }
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("MobileEpgSyncWorker").get().single() }
        // 720 minutes is 12 × 3600000 ms, and the restored interval must reach the periodic work.
        waitFor("restored interval") { work().periodicityInfo?.repeatIntervalMillis == 12 * 3600_000L }
    }

    @Test fun providersMergeWithoutDuplicates() = runBlocking {
        val repository = AkiViewModelDependencies.production(app).repository
        val device = DeviceIdentityManager.getOrCreateDeviceID(app)
        // Local and Cloud copy share an endpoint but differ in the case of the kind and the
        // username, so matching must ignore case there to merge them.
        repository.saveProvider("Local", "xtream", "http://127.0.0.1:9/", "Demo", "pw")
        repository.saveProvider("Only here", "m3u", "http://127.0.0.1:9/a.m3u")
        val cloud = """{"providers":[
            {"name":"Cloud copy","source_kind":"XTREAM","endpoint":"http://127.0.0.1:9/","username_hint":"demo","password":"pw"},
            {"name":"Only cloud","source_kind":"m3u","endpoint":"http://127.0.0.1:9/b.m3u"}]}"""
        OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/api/v1/sync/providers/$device")
            .post(cloud.toRequestBody("application/json".toMediaType())).build()).execute().close()

        // The first merge adds one provider, Only cloud; the second finds nothing new.
        assertEquals(1, repository.pullMergeAndPushProviders(device))
        assertEquals(0, repository.pullMergeAndPushProviders(device))
        // The local name survives the merge, and nothing is duplicated.
        assertEquals(listOf("Local", "Only cloud", "Only here"), repository.getProviders().first().map { it.name }.sorted())
        val pushed = backend.received.last { it.method == "POST" && "/sync/providers/" in it.path }
        // The last push sends the merged list of three back to the backend.
        assertEquals(3, Json.parseToJsonElement(pushed.body).jsonObject["providers"]!!.jsonArray.size)
    }

    @Test fun refusedLicenceKeepsTheGate() {
        runBlocking { AkiViewModelDependencies.production(app).repository.saveProvider("Local", "m3u", "http://127.0.0.1:9/a.m3u") }
        val model = viewModel()
        model.triggerCloudSync()
        // Waits for both the licence status and the saved provider, so the Pro check below sees
        // one provider already present.
        waitFor("licence status") { model.licenseStatus != null && model.providers.value.isNotEmpty() }
        assertFalse(model.licenseStatus!!.hasLicense)
        var result: LicenseActionResult? = null
        // The backend refuses this key, so the callback reports failure and Pro stays off.
        model.activateLicense("NNX-0000-0000") { result = it }
        waitFor("activation answer") { result != null }
        assertFalse(result!!.success)
        assertFalse(model.isPro)

        var allowed = false
        // With one provider and no licence, a second one is refused and the paywall opens.
        model.tryAddProvider { allowed = true }
        assertFalse(allowed)
        assertTrue(model.showPaywall)
    }

    @Test fun updateNoticeShownAtLaunch() {
        // The release is set on the backend before launch, so the launch's check sees it.
        backend.release = BackendStubServer.Release("2.0", 9_999, "Update available", "A newer NorroNix is out.", "http://127.0.0.1:9/update")
        // The empty compose rule finds the content of the activity this scenario launches.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Latest version 2.0").assertIsDisplayed()
            // The resume's cloud sync reached the backend too.
            compose.waitUntil(10_000) { compose.waitForIdle(); backend.received.any { "/sync/settings/" in it.path } }
        }
    }
}
