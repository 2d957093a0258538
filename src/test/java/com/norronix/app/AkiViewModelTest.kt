/*
 * Drives AkiViewModel through its real dependencies against an IptvStubServer and a
 * BackendStubServer, both bound to free ports on each run. Before any model is built, setUp resets
 * the process singletons, starts both servers and points the app's backend calls at the backend
 * server through the aki.api.base_url system property. Models come only from newModel or
 * modelWithProvider, which record each one so tearDown can release its player session before the
 * servers stop. All asynchronous results are observed by polling with waitFor, which pumps the
 * Robolectric main looper between checks.
 */
package com.norronix.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.playback.PlaybackState
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The view model as the app builds it, against the IPTV and backend stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AkiViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * With port 0 each server picks a free port, so baseUrl is read only after setUp has started
     * it.
     */
    private val iptv = IptvStubServer(port = 0)
    private val backend = BackendStubServer(port = 0)
    /**
     * Every model a test builds, kept so tearDown can release each one's player session.
     */
    private val models = mutableListOf<AkiViewModel>()

    @Before fun setUp() {
        // Runs first, so no database or other singleton from an earlier test is reused.
        resetAppSingletons()
        iptv.start()
        backend.start()
        // Set before any model exists, so every backend call a model makes goes to this server.
        System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
    }

    @After fun tearDown() {
        // Players are released while the servers are still up.
        models.forEach { it.playerSession.release() }
        iptv.stop()
        backend.stop()
    }

    /** Runs the main looper until [condition]; [advanceMs] moves the clock on (ExoPlayer's loop runs on it). */
    private fun waitFor(what: String, advanceMs: Long = 0, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, while idleFor moves Robolectric's looper clock; with
        // advanceMs 250, each round advances the looper by 250 ms but costs only about 10 ms of
        // real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // With advanceMs 0 this runs only what is already due; a positive value also lets
            // delayed tasks, such as the player's loop and reconnect delays, come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            if (condition()) return
            // The condition is checked before the deadline, so one that turns true on the last
            // round still passes.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // A short real sleep lets network and database threads progress between looper runs.
            Thread.sleep(10)
        }
    }

    /**
     * The model is registered before the startup wait, so it is released even if that wait times
     * out.
     */
    private fun newModel() = AkiViewModel(app).also { models += it; waitFor("startup") { it.isStartupComplete } }

    /** A model with the demo Xtream account added through the view model and its catalogue loaded. */
    private fun modelWithProvider() = newModel().apply {
        // The demo account's catalogue holds 3 channels, 2 movies and 1 series, which the next
        // wait counts.
        addProvider("Stub TV", "xtream", iptv.baseUrl, "demo", "demo123")
        // Completed alone is not enough here, because the tests that follow read the channel,
        // movie and series lists directly.
        waitFor("provider added") { setupState == ProviderSetupState.Completed && channels.size == 3 && movies.size == 2 && series.size == 1 }
    }

    @Test fun addProviderLoadsItsCatalogue() {
        val vm = modelWithProvider()
        // Groups and the providers flow are polled separately, because modelWithProvider waits
        // only on the content lists.
        waitFor("groups and providers") { vm.groups.isNotEmpty() && vm.providers.value.size == 1 }
        assertTrue(vm.channels.any { it.name == "Norro News" && it.streamURL.startsWith(iptv.baseUrl) })
        assertTrue(vm.movies.any { it.name == "Harbour Run" })
        assertEquals("Quiet Valley", vm.series.single().name)
        assertTrue("guide loaded", vm.epgEntries.isNotEmpty())
        assertFalse(vm.isLoading)
        // The push to the backend follows the add asynchronously, so it is polled instead of
        // asserted at once.
        waitFor("providers pushed to the backend") { backend.received.any { it.method == "POST" && it.path.startsWith("/api/v1/sync/providers/") } }
    }

    @Test fun selectChannelPlaysItsStreamAndFailuresStayInState() {
        val vm = modelWithProvider()
        val channel = vm.channels.first { it.name == "Norro News" }
        vm.selectChannel(channel)
        // The source is set asynchronously after selectChannel; it must carry the channel's URL,
        // the live flag and the one provider's id.
        waitFor("source set") { vm.playerSessionSource != null }
        val source = vm.playerSessionSource!!
        assertEquals(channel.streamURL, source.url)
        assertTrue(source.url, source.url.startsWith(iptv.baseUrl))
        assertTrue(source.isLive)
        assertEquals(vm.providers.value.single().id, source.provider?.id)
        assertEquals(channel, vm.selectedChannel)
        // The same URL must also be the media item loaded into the player.
        assertEquals(source.url, vm.playerSession.player.currentMediaItem?.localConfiguration?.uri.toString())
        // No decoder here: the live stream reconnects three times, then its failure shows in the state.
        var attempts = 0
        waitFor("live failure", advanceMs = 250) {
            // The highest value seen is kept, because the check samples the counter only between
            // looper runs.
            attempts = maxOf(attempts, vm.playerSession.reconnectAttempt.value)
            vm.playerSession.state.value is PlaybackState.Failed
        }
        assertEquals(3, attempts)
        // Clearing the source must stop playback: the state goes back to Idle and the player holds
        // no media item.
        vm.playerSessionSource = null
        assertEquals(PlaybackState.Idle, vm.playerSession.state.value)
        assertNull(vm.playerSession.player.currentMediaItem)
    }

    @Test fun favouritesToggleOnAndOff() {
        val vm = modelWithProvider()
        val channel = vm.channels.first().id
        val movie = vm.movies.first().id
        val show = vm.series.first().id
        vm.setFavorite(channel, true)
        vm.setMovieFavorite(movie, true)
        vm.setSeriesFavorite(show, true)
        // Each list must equal exactly the one id, so a stray or repeated entry fails the wait.
        waitFor("favourites on") {
            vm.favoriteChannelIDs.value == listOf(channel) && vm.favoriteMovieIDs.value == listOf(movie) && vm.favoriteSeriesIDs.value == listOf(show)
        }
        vm.setFavorite(channel, false)
        vm.setMovieFavorite(movie, false)
        vm.setSeriesFavorite(show, false)
        waitFor("favourites off") {
            vm.favoriteChannelIDs.value.isEmpty() && vm.favoriteMovieIDs.value.isEmpty() && vm.favoriteSeriesIDs.value.isEmpty()
        }
    }

    @Test fun playedMovieResumesFromSavedPosition() {
        val vm = modelWithProvider()
        val movie = vm.movies.first { it.name == "Harbour Run" }
        vm.selectMovie(movie)
        // The screen switches at once, before the source is ready.
        assertEquals(AkiScreen.VODPlayer, vm.currentScreen)
        waitFor("movie source") { vm.playerSessionSource?.contentID == movie.id }
        val source = vm.playerSessionSource!!
        assertFalse(source.isLive)
        // The URL follows the Xtream movie path for user demo and movie 201; the extension after
        // the dot is left open.
        assertTrue(source.url, source.url.startsWith("${iptv.baseUrl}/movie/demo/demo123/201."))
        assertEquals(source.url, vm.playerSession.player.currentMediaItem?.localConfiguration?.uri.toString())
        // A failed movie is not reconnected: the failure shows at once.
        waitFor("movie failure", advanceMs = 250) { vm.playerSession.state.value is PlaybackState.Failed }
        // Zero shows that no reconnect was tried for on-demand content.
        assertEquals(0, vm.playerSession.reconnectAttempt.value)
        // Seeking to 42000 ms and saving progress must store 42.0 seconds in the history entry.
        vm.playerSession.seekTo(42_000)
        vm.persistCurrentPlaybackProgress()
        waitFor("history with position") { vm.recentHistory.value.any { it.channelID == movie.id && it.positionSeconds == 42.0 } }
        assertEquals("movie", vm.recentHistory.value.first { it.channelID == movie.id }.contentType)
        // Clearing the source, then selecting the same movie again, must resume at the saved 42
        // seconds, that is 42000 ms.
        vm.playerSessionSource = null
        vm.selectMovie(movie)
        waitFor("resumed source") { vm.playerSessionSource != null }
        assertEquals(42_000L, vm.playerSessionSource!!.startPositionMs)
    }

    @Test fun secondProviderWithoutProOpensPaywall() {
        val vm = newModel()
        vm.requestAddProviderSheet()
        // With no providers yet, the sheet opens without Pro.
        assertTrue("first provider is free", vm.showAddProviderSheet)
        // Reset, so the later check shows the second request did not reopen it.
        vm.showAddProviderSheet = false
        vm.addProvider("Stub TV", "xtream", iptv.baseUrl, "demo", "demo123")
        waitFor("provider added") { vm.providers.value.size == 1 }
        var allowed = false
        // tryAddProvider runs its block only when another provider is allowed; here it must not.
        vm.tryAddProvider { allowed = true }
        vm.requestAddProviderSheet()
        assertFalse("second provider needs Pro", allowed)
        assertTrue(vm.showPaywall)
        assertFalse(vm.showAddProviderSheet)
        assertFalse(vm.isPro)
        // A store purchase closes the paywall and lets the next provider through.
        vm.applyStoreEntitlement(true)
        assertFalse(vm.showPaywall)
        vm.tryAddProvider { allowed = true }
        assertTrue(allowed)
    }

    @Test fun xmltvGuideReachesPlaylistChannels() {
        val vm = newModel()
        vm.addProvider("Playlist", "m3u", "${iptv.baseUrl}/playlist.m3u", null, null)
        waitFor("playlist") { vm.setupState == ProviderSetupState.Completed && vm.channels.size == 3 }
        // Pro comes first, since the guide is this model's second provider.
        vm.applyStoreEntitlement(true)
        // The guide is added inside tryAddProvider's block, so it is added only if Pro lets it
        // through.
        vm.tryAddProvider { vm.addProvider("Guide", "xmltv", "${iptv.baseUrl}/epg.xml", null, null) }
        val weather = vm.channels.first { it.name == "Norro Weather" }
        // The guide is looked up by the playlist channel's id, so XMLTV programmes must map onto
        // another provider's channels.
        waitFor("guide on the playlist's channels") { vm.providers.value.size == 2 && vm.epgEntries[weather.id] != null }
        val now = System.currentTimeMillis() / 1000
        // Only the programme airing now is picked, with the start inclusive and the end exclusive.
        assertEquals("Forecast", vm.epgEntries[weather.id]!!.single { now in it.startDateEpoch until it.endDateEpoch }.title)
    }

    @Test fun startupLoadsSavedProvidersAndFlagsFailingConnection() {
        // Providers are saved through the production repository before any model exists, so the
        // model's startup must load them.
        val repo = AkiViewModelDependencies.production(app).repository
        runBlocking {
            repo.saveProvider("Good", "xtream", iptv.baseUrl, "demo", "demo123")
            repo.saveProvider("Lapsed", "xtream", iptv.baseUrl, "lapsed", "lapsed123")
        }
        val vm = AkiViewModel(app).also { models += it }
        // Startup runs asynchronously, so it is not complete right after construction.
        assertFalse(vm.isStartupComplete)
        waitFor("startup") { vm.isStartupComplete }
        assertEquals("Ready", vm.startupProgress.status)
        assertEquals(1f, vm.startupProgress.progress)
        // The counts equal one account's catalogue, 3/2/1, so the lapsed account adds nothing to
        // them.
        assertEquals(3, vm.startupProgress.channelCount)
        assertEquals(2, vm.startupProgress.movieCount)
        assertEquals(1, vm.startupProgress.seriesCount)
        waitFor("connection check") { vm.providerHealth.size == 2 && !vm.isCheckingConnections }
        // Only the failing account raises an alert, and during the startup check it opens the
        // modal.
        assertEquals(listOf("Lapsed"), vm.connectionAlerts.map { it.providerName })
        assertTrue(vm.showConnectionModal)
        assertTrue(vm.isStartupConnectionCheck)

        // "Don't show again" keeps the startup check from opening the modal; the alert remains.
        vm.startupConnectionModalDisabled = true
        // A second model reads the setting at its own startup, so the flag must have been saved by
        // the first.
        val quiet = AkiViewModel(app).also { models += it }
        waitFor("second check") { quiet.providerHealth.size == 2 && !quiet.isCheckingConnections }
        assertEquals(listOf("Lapsed"), quiet.connectionAlerts.map { it.providerName })
        assertFalse(quiet.showConnectionModal)
    }
}
