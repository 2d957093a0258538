/*
 * Drives MainActivity at a fixed 400×800 dp screen through the Sources list, the add-provider
 * sheet, provider details, settings and the paywall. The RuleChain puts a fresh BackendStubServer
 * and a singleton reset around the compose rule, so every test starts with no providers and no
 * cloud copy to sync, while one IptvStubServer in the companion object serves all the tests.
 * Providers are added either by typing into the sheet or directly through
 * AkiViewModel.addProvider. The helpers wait on substrings of the visible text, scroll before
 * clicking where they can, and read view model state to confirm each step.
 */
package com.norronix.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.norronix.app.AkiViewModel
import com.norronix.app.MainActivity
import com.norronix.app.ProviderSetupState
import com.norronix.app.resetAppSingletons
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Sources, add-provider sheet, provider details, connection modal, settings and paywall as MainActivity composes them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class SourcesScreensTest {
    /**
     * This rule has no annotation of its own; it runs only through the chain below, inside the
     * reset-and-backend rule.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    // Each test starts an empty app: singletons reset, and its own backend so no cloud copy of another test's providers syncs in.
    private val backend = BackendStubServer(port = 0)
    /**
     * As the outer rule, this starts the backend and resets the singletons before the activity
     * launches, and stops the backend only after the activity rule has finished.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            resetAppSingletons()
            backend.start()
            System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
        }
        override fun after() = backend.stop()
    }).around(rule)

    /**
     * Looked up on every read, so it always matches the activity that the rule currently holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    private fun waitFor(ms: Long = 20_000, cond: () -> Boolean) = rule.waitUntil(ms, cond)
    /**
     * Matches on a substring, so a part of a longer label such as a card's kind line is enough.
     */
    private fun waitText(text: String, ms: Long = 20_000) =
        waitFor(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * True when no node contains the text, so it also serves to check that a dialog or card has
     * gone.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    /**
     * Takes the first match, because several nodes may show the same text, and scrolls to it first
     * so that off-screen entries can be clicked.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollToSafe().performClick()
    /**
     * Any failure of the scroll is ignored, so nodes outside a scroll container can still be
     * clicked or typed into.
     */
    private fun SemanticsNodeInteraction.performScrollToSafe() = apply { runCatching { performScrollTo() } }
    /**
     * Finds the one editable node whose text includes the label, and then types the value into it.
     */
    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollToSafe().performTextInput(value)

    /** Home → menu → Sources, as a user gets there. */
    private fun openSources() {
        waitFor { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Sources")
        // The Sources screen is known to be open once its list of provider kinds shows.
        waitText("Xtream, M3U playlist")
    }

    private fun addThroughModel(name: String, url: String) {
        // The welcome text marks an app with no provider, which is the only state in which this
        // helper is used.
        waitText("Welcome to NorroNix")
        rule.runOnUiThread { vm.addProvider(name, "xtream", url, "demo", "demo123") }
        // Error is accepted as well as Completed, because a provider whose server is down ends its
        // setup in Error.
        waitFor { vm.providers.value.isNotEmpty() && vm.setupState.let { it == ProviderSetupState.Completed || it == ProviderSetupState.Error } }
    }

    @Test fun addsEachProviderKindFromTheSheet() {
        val base = iptv.baseUrl
        // Tab, fields, the card's kind label; one at a time, since without Pro only a first provider may be added.
        val kinds = listOf(
            Triple("Xtream", listOf("Server URL" to base, "Username" to "demo", "Password" to "demo123"), "XTREAM • $base"),
            Triple("M3U", listOf("Playlist URL" to "$base/playlist.m3u"), "M3U • $base/playlist.m3u"),
            Triple("Stalker", listOf("Portal URL" to "$base/c/", "MAC Address" to "00:1A:79:12:34:56"), "STALKER • $base/c/"),
            Triple("XMLTV", listOf("XMLTV Guide URL" to "$base/epg.xml"), "XMLTV • $base/epg.xml"),
        )
        openSources()
        // Each kind is added and then deleted before the next one, so every add is again the first
        // and only provider.
        kinds.forEach { (tab, fields, listed) ->
            rule.onNodeWithContentDescription("Add provider").performClick()
            // Waits for the sheet itself; its Server URL field shows before a tab is chosen.
            waitText("Server URL")
            click(tab)
            field("Name", "$tab source")
            fields.forEach { (label, value) -> field(label, value) }
            click("Connect")
            // Each card shows its kind in upper case, then a bullet, then the URL that was
            // entered.
            waitText(listed)
            rule.onNodeWithText("$tab source").assertExists()
            waitFor(30_000) { vm.setupState == ProviderSetupState.Completed }
            // An XMLTV source carries only a guide, so channels are awaited only for the other
            // kinds.
            if (tab != "XMLTV") waitFor { vm.channels.isNotEmpty() }
            // single() fails unless exactly one provider exists, which the delete-per-kind loop
            // keeps true.
            rule.runOnUiThread { vm.deleteProvider(vm.providers.value.single()) }
            waitFor { vm.providers.value.isEmpty() && gone(listed) }
        }
    }

    @Test fun deletesProviderOnlyAfterConfirmation() {
        addThroughModel("Demo TV", iptv.baseUrl)
        waitFor { vm.channels.isNotEmpty() }
        openSources()
        waitText("XTREAM • ${iptv.baseUrl}")
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        File("target/sources.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNodeWithContentDescription("Source actions").performClick()
        // The first Delete only opens a confirmation dialog; nothing is removed until Remove is
        // pressed.
        click("Delete")
        waitText("Remove Source?")
        click("Cancel")
        rule.waitForIdle()
        assertTrue(gone("Remove Source?"))
        // Cancel must keep both the provider in the view model and its card on screen.
        assertEquals(1, vm.providers.value.size)
        rule.onNodeWithText("Demo TV").assertExists()

        rule.onNodeWithContentDescription("Source actions").performClick()
        click("Delete")
        click("Remove")
        waitFor { vm.providers.value.isEmpty() && gone("Demo TV") }
        // Its cached catalogue goes with it.
        waitFor { vm.channels.isEmpty() }
    }

    @Test fun refreshIntervalIsSavedAndRescheduled() {
        waitText("Welcome to NorroNix")
        // The resume sync writes back the settings it read when it merged the cloud copy; choose after its pull.
        waitFor { rule.waitForIdle(); backend.received.any { it.method == "GET" && "/sync/settings/" in it.path } }
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Settings")
        click("EPG & Guide")
        click("Refresh interval")
        click("Every 3 hours")
        // "Every 3 hours" is saved as 180 minutes.
        waitFor { vm.settings.value?.refreshIntervalMinutes == 180 }
        // The row must now show the new choice in place of the 6-hour label.
        assertTrue(gone("Every 6 hours"))
        rule.onNodeWithText("Every 3 hours").assertExists()
        // The query waits at most 10 seconds; single() requires exactly one piece of work under
        // the unique name.
        val work = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("MobileEpgSyncWorker").get(10, TimeUnit.SECONDS)
        // 180 minutes is 10,800,000 ms, so the periodic work is rescheduled to the new interval.
        assertEquals(TimeUnit.MINUTES.toMillis(180), work.single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test fun secondProviderOpensPaywallWhichStaysUnpaid() {
        addThroughModel("Demo TV", iptv.baseUrl)
        openSources()
        rule.onNodeWithContentDescription("Add provider").performClick()
        waitText("NorroNix Pro")
        // With one provider already present and no Pro, Add provider opens the paywall and not the
        // sheet, which is why Server URL must be absent.
        assertTrue(vm.showPaywall)
        assertTrue(gone("Server URL"))
        waitText("You are on the free plan")
        waitText("Plans are temporarily unavailable")
        click("Continue with Yearly")
        // Under Robolectric no store plans load, so buying fails with this message and the user
        // stays on the free plan with one provider.
        waitText("Could not load Google Play plans: The store is unavailable on this device.")
        assertFalse(vm.isPro)
        assertTrue(vm.showPaywall)
        assertEquals(1, vm.providers.value.size)
    }

    @Test fun failingSourceShowsConnectionModalAndRetryRechecks() {
        // A source whose server is down: the check fails until the server is up and Retry is tapped.
        val port = ServerSocket(0).use { it.localPort }
        val late = IptvStubServer(port)
        try {
            addThroughModel("Late TV", "http://127.0.0.1:$port")
            openSources()
            click("Late TV")
            click("Check Connection")
            waitText("Connection problem")
            rule.onAllNodesWithText("Late TV").onFirst().assertExists()
            // Starting the server only after the failure is shown means Retry alone must clear the
            // problem.
            late.start()
            click("Retry")
            // The single provider's health entry must turn to no issue; null, an issue or several
            // entries all keep waiting.
            waitFor { vm.providerHealth.values.singleOrNull()?.hasIssue == false }
            waitFor { gone("Connection problem") }
        } finally {
            // Stops the server even if an assertion failed, so its port is freed for later tests.
            late.stop()
        }
    }

    @Test fun insightsCheckPlaylistConnection() {
        waitText("Welcome to NorroNix")
        // An M3U provider passes no username or password.
        rule.runOnUiThread { vm.addProvider("Playlist", "m3u", "${iptv.baseUrl}/playlist.m3u", null, null) }
        waitFor { vm.channels.isNotEmpty() }
        openSources()
        click("Playlist")
        click("View Insights")
        waitFor { rule.onAllNodesWithText("Reachable").fetchSemanticsNodes().isNotEmpty() }
        // With the server reachable, the insights view shows "Not required".
        rule.onNodeWithText("Not required").assertExists()
    }

    companion object {
        private val iptv = IptvStubServer(port = 0)

        @BeforeClass @JvmStatic fun startIptv() { iptv.start() }

        /**
         * One IptvStubServer serves every test in the class; only the backend is started again for
         * each test.
         */
        @AfterClass @JvmStatic fun stopIptv() = iptv.stop()
    }
}
