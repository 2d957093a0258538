/*
 * Runs the watchlist feature in a Robolectric app against two local HTTP servers: IptvStubServer
 * serves the Xtream catalogue, and BackendStubServer answers licence and sync calls and records
 * each request. The rules run reset first, then compose, then start(), which launches both servers
 * and points aki.api.base_url at the backend; stop() clears the view models before the servers.
 * Most tests call providerCatalogue() to load a catalogue the assistant can search. The
 * app-function helpers chain their outputs: search gives prepare its revision and candidate id,
 * and prepare gives confirm its token.
 */
package com.norronix.app.watchlist

import android.app.Application
import android.app.appfunctions.AppFunctionException
import android.app.appfunctions.ExecuteAppFunctionRequest
import android.app.appfunctions.ExecuteAppFunctionResponse
import android.app.appsearch.GenericDocument
import android.content.Intent
import android.content.pm.SigningInfo
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiViewModel
import com.norronix.app.AkiViewModelDependencies
import com.norronix.app.MainActivity
import com.norronix.app.assistant.AssistantWatchlistActivity
import com.norronix.app.assistant.AssistantWatchlistCatalog
import com.norronix.app.assistant.AssistantWatchlistEngine
import com.norronix.app.assistant.WatchlistAppFunctionService
import com.norronix.app.assistant.WatchlistAppFunctionService.Companion.CONFIRM
import com.norronix.app.assistant.WatchlistAppFunctionService.Companion.PREPARE
import com.norronix.app.assistant.WatchlistAppFunctionService.Companion.SEARCH
import com.norronix.app.resetAppSingletons
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchlistTest {
    /**
     * The lower order makes this rule wrap the compose rule, so resetAppSingletons() has run
     * before the compose rule sets up and before start() in every test.
     */
    @get:Rule(order = 0) val reset = object : ExternalResource() { override fun before() = resetAppSingletons() }
    // Effects resume on the main thread, as on a device (the default test dispatcher resumes them on
    // the IO thread, where the activity's toast can't be shown).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Building it reads stubs/server/iptv-catalog.json relative to the working directory at
     * construction, so the test class can't be instantiated where that file is missing; tests
     * always take the address from baseUrl rather than a fixed port.
     */
    private val iptv = IptvStubServer(port = 0)
    private val backend = BackendStubServer(port = 0)
    /**
     * Owned by the test rather than an activity: model() keeps at most one AkiViewModel here, so a
     * second call in the same test returns the first instance and its startup argument has no
     * effect.
     */
    private val models = ViewModelStore()

    @Before fun start() {
        iptv.start(); backend.start()
        // Needs backend.baseUrl, read only after start(); set in @Before, it is in place before
        // any test body builds a view model or launches an activity.
        System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
    }

    /**
     * Clearing the store first runs onCleared on the test's view models while both servers are
     * still up.
     */
    @After fun stop() { models.clear(); iptv.stop(); backend.stop() }

    /**
     * Checks the condition before the deadline, so one that is already true returns at once;
     * otherwise each round idles the main looper, advances the Compose clock one frame and sleeps
     * 20 ms, and after 20,000 ms check throws IllegalStateException("timed out"). An exception
     * thrown by the condition itself is not caught.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Compose's clock runs on the test dispatcher: a frame lets screens and their effects catch up.
            shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeByFrame(); Thread.sleep(20)
        }
    }

    /** The view model as the app builds it, after the user added the stub's Xtream account. */
    private fun model(startup: Boolean = false): AkiViewModel {
        // Production dependencies with only runStartupTasks replaced; it defaults to false so
        // startup work stays off unless a test, like cloudSyncRefusedWithoutLicence, asks for it.
        val deps = AkiViewModelDependencies.production(app).copy(runStartupTasks = startup)
        // The factory runs only when the store has no AkiViewModel yet; otherwise
        // ViewModelProvider hands back the stored one.
        return ViewModelProvider(models, viewModelFactory { initializer { AkiViewModel(app, deps) } })[AkiViewModel::class.java]
    }

    private fun providerCatalogue(): AkiViewModel = model().apply {
        // IptvStubServer answers auth 0 unless username and password match a catalogue account
        // whose status is Active, so these credentials tie every test to that catalogue file.
        addProvider("Demo", "xtream", iptv.baseUrl, "demo", "demo123")
        // The view model hands every catalogue change to the assistant catalogue.
        waitFor {
            // snapshot() can fail before the catalogue exists; runCatching turns that into null,
            // so the wait simply polls again.
            val snapshot = runBlocking { runCatching { AssistantWatchlistCatalog.get(app).snapshot() }.getOrNull() }
            // Requires exact equality, one resolver candidate per loaded movie and per series: two
            // movies and three series, for example, must give five candidates before a test goes
            // on.
            movies.isNotEmpty() && series.isNotEmpty() && snapshot?.resolver?.candidates?.size == movies.size + series.size
        }
    }

    @Test fun moviesTabWatchlistAddsOpensAndRemoves() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: AkiViewModel
            // This test uses the activity's own AkiViewModel, not one from the test's store, so
            // model() and its startup flag play no part here.
            scenario.onActivity { model = ViewModelProvider(it)[AkiViewModel::class.java] }
            waitFor { model.isStartupComplete }
            scenario.onActivity { model.addProvider("Demo", "xtream", iptv.baseUrl, "demo", "demo123") }
            // The catalogue is expected to hold two movies; !isLoading makes sure the refresh that
            // loaded them has ended.
            waitFor { model.movies.size == 2 && !model.isLoading }
            // Matching both the description and a click action picks the tab itself rather than
            // any other node described as Movies.
            compose.onNode(hasContentDescription("Movies") and hasClickAction()).performClick()
            compose.onNode(hasText("Watchlist") and hasClickAction()).performClick()
            // "Search and add": preview, choose, then the editor saves it.
            click("Search and add")
            compose.onNodeWithText("Title").performTextInput("harbour run [EN]")
            compose.onNodeWithText("Year (optional)").performTextInput("2021")
            compose.onNode(hasText("Movie") and hasClickAction()).performClick()
            click("Preview")
            click("Choose language")
            click("Save")
            // Each check builds a fresh WatchlistStore on this file, so the test depends on what
            // reaches the file, not on a store the app holds in memory.
            val file = File(app.filesDir, "NorroNix/watchlist-v1.json")
            waitFor { WatchlistStore(file).entries.value.isNotEmpty() }
            val saved = WatchlistStore(file).entries.value.single()
            // The typed "harbour run [EN]" must be stored as title "Harbour Run" with preferred
            // language "English", so the saved entry is not the raw input.
            assertEquals("Harbour Run" to "English", saved.title to saved.preferredLanguage)
            // Closing the search shows the list again; Open finds the provider's movie. The search's
            // Close lies below the default test screen, so its action is run directly.
            compose.onNodeWithText("Close").performSemanticsAction(SemanticsActions.OnClick)
            click("Open")
            // Open has to find the saved title in the provider catalogue; the details screen then
            // shows the provider's movie of that name.
            waitFor { model.showingMovieDetails?.name == "Harbour Run" }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNode(hasText("Watchlist") and hasClickAction()).performClick()
            click("Delete from this profile")
            // substring = true matches the empty-state text even where the message continues past
            // these words.
            waitFor { compose.onAllNodesWithText("Your watchlist is empty", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Deleting must clear the file too, not only the screen.
            assertEquals(emptyList<WatchlistEntry>(), WatchlistStore(file).entries.value)
        }
    }

    /**
     * Waits for at least one node with the text, then uses onNodeWithText, which fails when more
     * than one node matches, so each label passed here must be unique on screen at that moment.
     */
    private fun click(text: String) {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    @Test fun assistantActivityPreparesAndConfirmsTitle() {
        // Fills the shared assistant catalogue through a view model in the test's store before the
        // activity opens.
        providerCatalogue()
        ActivityScenario.launch<AssistantWatchlistActivity>(
            Intent(app, AssistantWatchlistActivity::class.java).putExtra("title", "The Long Lunch")
        ).use {
            // The title extra starts a search; matches are shown as title, year and type joined by
            // middle dots.
            compose.waitUntil(10_000) { compose.onAllText("The Long Lunch · 2019 · movie") }
            compose.onNodeWithText("The Long Lunch · 2019 · movie", substring = true).performClick()
            compose.onNodeWithText("Prepare").performClick()
            // No language was chosen, so the prepared summary states there is no language
            // preference.
            compose.waitUntil(10_000) { compose.onAllText("Add The Long Lunch · 2019 · Movie with no language preference") }
            compose.onNodeWithText("Confirm").performClick()
            compose.waitUntil(10_000) { compose.onAllText("Added The Long Lunch · 2019 · Movie to your NorroNix watchlist.") }
            compose.onNodeWithText("Done").assertExists()
            assertEquals("Added The Long Lunch · 2019 · Movie to your NorroNix watchlist.", ShadowToast.getTextOfLatestToast())
        }
        // Checked after the activity has closed, through the shared WatchlistStore, so the added
        // entry outlasts the activity.
        assertEquals(listOf("The Long Lunch"), WatchlistStore.get(app).entries.value.map { it.title })
    }

    /**
     * True when any node contains the text as a substring; used as a waitUntil condition, and it
     * returns false rather than throwing when nothing matches.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs one app function through a freshly created WatchlistAppFunctionService and returns
     * either the JSONObject parsed from the return-value string or the AppFunctionException given
     * to onError, for callers to cast. Each call builds a new service, so search, prepare and
     * confirm in one test reach different instances and only state kept outside the service links
     * them. It waits at most 10 s; if neither callback fires, get throws TimeoutException.
     */
    private fun call(id: String, caller: String = "com.agent", params: GenericDocument.Builder<*>.() -> Unit = {}): Any {
        val service = Robolectric.buildService(WatchlistAppFunctionService::class.java).create().get()
        val document = GenericDocument.Builder<GenericDocument.Builder<*>>("", "", "Params").apply(params).build()
        val outcome = CompletableFuture<Any>()
        service.onExecuteFunction(ExecuteAppFunctionRequest(id, document), caller, SigningInfo(), CancellationSignal(),
            object : OutcomeReceiver<ExecuteAppFunctionResponse, AppFunctionException> {
                override fun onResult(result: ExecuteAppFunctionResponse) {
                    outcome.complete(JSONObject(result.resultDocument.getPropertyString(ExecuteAppFunctionResponse.PROPERTY_RETURN_VALUE)!!))
                }
                // Errors complete the future as values, not exceptions, so tests can compare
                // errorCode and message directly.
                override fun onError(error: AppFunctionException) { outcome.complete(error) }
            })
        return outcome.get(10, TimeUnit.SECONDS)
    }

    private fun prepare(caller: String = "com.agent", language: String? = null): JSONObject {
        // Quiet Valley must resolve to status "ready"; the first candidate is the one that gets
        // prepared.
        val search = call(SEARCH) { setPropertyString("title", "Quiet Valley") } as JSONObject
        assertEquals("ready", search.getString("status"))
        return call(PREPARE, caller) {
            setPropertyString("catalogRevision", search.getString("catalogRevision"))
            setPropertyString("candidateID", search.getJSONArray("candidates").getJSONObject(0).getString("id"))
            // With a null language the property is left out entirely, so prepare sees no language
            // rather than an empty one.
            language?.let { setPropertyString("preferredLanguage", it) }
        } as JSONObject
    }

    private fun confirm(token: String, yes: Boolean, caller: String = "com.agent") = call(CONFIRM, caller) {
        // Sends the answer as an explicit boolean; appFunctionErrorsMapToCodes shows that leaving
        // confirmed out is rejected.
        setPropertyString("confirmationToken", token); setPropertyBoolean("confirmed", yes)
    }

    @Test fun appFunctionsSearchPrepareConfirm() {
        providerCatalogue()
        val prepared = prepare(language = "fr")
        assertEquals("confirmation_required", prepared.getString("status"))
        // The code "fr" comes back as the display name "French", and that name is what the saved
        // entry keeps.
        assertEquals("French", prepared.getString("preferredLanguage"))
        val result = confirm(prepared.getString("confirmationToken"), true) as JSONObject
        assertEquals("added", result.getString("status"))
        assertEquals(listOf("Quiet Valley" to "French"), WatchlistStore.get(app).entries.value.map { it.title to it.preferredLanguage })
    }

    @Test fun confirmationTokenIsBoundToCallerAndReplaysItsFirstOutcome() {
        providerCatalogue()
        val token = prepare().getString("confirmationToken")
        // Another calling package cannot use the token: the service answers
        // ERROR_APP_UNKNOWN_ERROR and adds nothing.
        assertEquals(AppFunctionException.ERROR_APP_UNKNOWN_ERROR, (confirm(token, true, caller = "com.other") as AppFunctionException).errorCode)
        assertEquals("canceled", (confirm(token, false) as JSONObject).getString("status"))
        // A replayed token returns the first answer: a cancel never turns into an add.
        assertEquals("canceled", (confirm(token, true) as JSONObject).getString("status"))
        assertEquals(emptyList<WatchlistEntry>(), WatchlistStore.get(app).entries.value)
    }

    @Test fun confirmationExpiresAfterTenMinutes() = runBlocking {
        providerCatalogue()
        var clock = System.currentTimeMillis()
        // Built directly with its own confirmation file and a clock lambda that reads the local
        // var, so moving clock moves the engine's time.
        val engine = AssistantWatchlistEngine(AssistantWatchlistCatalog.get(app), WatchlistStore.get(app), File(app.filesDir, "confirm.json")) { clock }
        val search = engine.search("Harbour Run")
        val token = engine.prepare("com.agent", search.getString("catalogRevision"), search.getJSONArray("candidates").getJSONObject(0).getString("id"), null)
            .getString("confirmationToken")
        // 10 * 60_000 + 1 = 600,001 ms after the token was prepared, one millisecond past ten
        // minutes.
        clock += 10 * 60_000 + 1
        // Expiry surfaces from engine.confirm as an IllegalStateException rather than as a status
        // in a result.
        assertTrue(runCatching { engine.confirm("com.agent", token, true) }.exceptionOrNull() is IllegalStateException)
        assertEquals(emptyList<WatchlistEntry>(), WatchlistStore.get(app).entries.value)
    }

    @Test fun appFunctionErrorsMapToCodes() {
        // No catalogue yet: the assistant is told to open the app first.
        val missing = call(SEARCH) { setPropertyString("title", "Dune") } as AppFunctionException
        // Before providerCatalogue() there is nothing to search, which the service reports as an
        // invalid argument with this message.
        assertEquals(AppFunctionException.ERROR_INVALID_ARGUMENT to "Open NorroNix once to load your provider catalog.", missing.errorCode to missing.message)
        providerCatalogue()
        // An id that is not one of the declared functions maps to ERROR_FUNCTION_NOT_FOUND.
        assertEquals(AppFunctionException.ERROR_FUNCTION_NOT_FOUND, (call("${SEARCH}X") as AppFunctionException).errorCode)
        // A title of only a space counts as missing.
        assertEquals("title is required.", (call(SEARCH) { setPropertyString("title", " ") } as AppFunctionException).message)
        val noAnswer = call(CONFIRM) { setPropertyString("confirmationToken", "t") } as AppFunctionException
        // A token sent without confirmed is refused rather than read as false.
        assertEquals(AppFunctionException.ERROR_INVALID_ARGUMENT to "An explicit confirmation answer is required.", noAnswer.errorCode to noAnswer.message)
        val stale = call(PREPARE) { setPropertyString("catalogRevision", "old"); setPropertyString("candidateID", "x") } as AppFunctionException
        // A revision that is not the current catalogue's asks the user to search again.
        assertEquals(AppFunctionException.ERROR_INVALID_ARGUMENT to "Your provider results changed. Search again.", stale.errorCode to stale.message)
    }

    @Test fun cloudSyncRefusedWithoutLicence() = runBlocking {
        WatchlistStore.get(app).add(WatchlistEntry.create("Harbour Run", "movie", 2021))
        // startup = true lets the startup tasks run; this is the first model() call in this test,
        // so the flag takes effect.
        model(startup = true).triggerCloudSync()
        val sync = WatchlistCloudSync.get(app)
        waitFor { sync.syncMessage.value != null }
        assertTrue(sync.syncMessage.value!!.startsWith("Cloud watchlist sync requires an active linked NorroNix Pro license"))
        // The backend's licence status route always answers has_license false, so the refusal
        // follows an actual status check.
        assertTrue(backend.received.any { it.path.startsWith("/api/v1/license/status/") })
        // A typed key without an entitlement is refused too, before anything is sent.
        sync.configure("device", "nrx-key", enabled = false)
        // A typed key with enabled = false and no entitlement: sync() returns false.
        assertFalse(sync.sync())
        // Neither the triggered sync nor this one reached the watchlist routes.
        assertTrue(backend.received.none { it.path.startsWith("/api/v1/watchlist/") })
    }
}
