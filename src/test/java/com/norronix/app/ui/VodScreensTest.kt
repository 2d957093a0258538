/*
 * Drives MainActivity at a fixed 400×860 dp screen from the Movies and Series tabs into details
 * screens and then the VOD player, against an IptvStubServer and a BackendStubServer that the
 * class starts once. The chain resets the singletons before each activity launches, and
 * startWithProvider then fills vm, so every test must call it first. The waitFor helper here polls
 * with waitForIdle so that the view model's main-thread work keeps running between checks. Tests
 * confirm playback through vm.playerSessionSource and the current screen, and the last test also
 * follows the saved position from the player back into Home's resume entry.
 */
package com.norronix.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.MainActivity
import com.norronix.app.resetAppSingletons
import com.norronix.stubs.BackendStubServer
import com.norronix.stubs.IptvStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** Movies and series from an Xtream provider, through their details screens into the VOD player. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class VodScreensTest {
    /**
     * This rule has no annotation of its own; it runs inside the chain, after the reset.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    // The app's singletons are reset before each test's activity starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = resetAppSingletons()
    }).around(rule)

    /**
     * Set by startWithProvider; any test that reads it before that call fails with an
     * uninitialized lateinit property.
     */
    private lateinit var vm: AkiViewModel

    /** rule.waitUntil left the view model's main-thread work stalled here; waitForIdle between checks runs it. */
    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Polls every 20 ms; when the deadline passes, check throws an IllegalStateException with
        // the message "timed out".
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun startWithProvider() {
        vm = ViewModelProvider(rule.activity)[AkiViewModel::class.java]
        waitFor { vm.isStartupComplete }
        rule.runOnUiThread { vm.addProvider("Stub", "xtream", iptv.baseUrl, "demo", "demo123") }
        // Waits until both movies and series have arrived and loading has stopped, so the tabs
        // have titles to click.
        waitFor(30_000) { vm.movies.isNotEmpty() && vm.series.isNotEmpty() && !vm.isLoading }
    }

    /**
     * The click action narrows the match, since onNode fails unless exactly one node matches.
     */
    private fun tab(name: String) = rule.onNode(hasContentDescription(name) and hasClickAction()).performClick()

    /**
     * Waits until the text exists, then clicks the first node that shows it.
     */
    private fun click(text: String) {
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun awaitPlaying(title: String) {
        waitFor { vm.playerSessionSource?.title == title }
        // A matching title alone is not enough: the screen must be the VOD player and its forward
        // control must be shown.
        assertEquals(AkiScreen.VODPlayer, vm.currentScreen)
        rule.onNodeWithContentDescription("Forward 10 seconds").assertIsDisplayed()
    }

    @Test fun movieOpensDetailsAndPlays() {
        startWithProvider()
        tab("Movies")
        click("Harbour Run")
        waitFor { rule.onAllNodesWithText("A courier races the tide.").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        File("target/movie-details.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Play")
        awaitPlaying("Harbour Run")
        // The movie URL contains the base URL, the account's username and password, and a file
        // name with the .mkv extension.
        assertEquals("${iptv.baseUrl}/movie/demo/demo123/201.mkv", vm.playerSessionSource!!.url)
    }

    @Test fun seriesEpisodeOfChosenSeasonPlays() {
        startWithProvider()
        tab("Series")
        click("Quiet Valley")
        click("Season 2")
        // Episode labels put the episode number before the title, while the player session carries
        // only the title.
        click("1. Return")
        awaitPlaying("Return")
        assertEquals("${iptv.baseUrl}/series/demo/demo123/3021.mkv", vm.playerSessionSource!!.url)
    }

    @Test fun closedPlayerPositionShowsInContinueWatching() {
        startWithProvider()
        tab("Movies")
        click("The Long Lunch")
        click("Play")
        awaitPlaying("The Long Lunch")
        waitFor { vm.recentHistory.value.any { it.channelName == "The Long Lunch" } }
        // 75,000 ms is 1 minute 15 seconds, which is the position that later shows as "Resume
        // 1:15".
        rule.runOnUiThread { vm.playerSession.seekTo(75_000) }
        // A brightness swipe on the left half holds only while the player is open.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.25f, height * 0.7f), Offset(width * 0.25f, height * 0.3f)) }
        // Dragging upward on the left quarter of the screen raises the window brightness above 0.5
        // while the player is open.
        assertTrue(rule.activity.window.attributes.screenBrightness > 0.5f)
        rule.onNodeWithContentDescription("Back").performClick()
        // Closing the player returns to the still-open details; their back leads to the tabs.
        waitFor { vm.currentScreen == AkiScreen.Movies }
        // With the player closed, the window goes back to BRIGHTNESS_OVERRIDE_NONE, which means it
        // follows the system brightness.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, rule.activity.window.attributes.screenBrightness)
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Home")
        click("Resume 1:15")
        awaitPlaying("The Long Lunch")
        // Resuming must start from the position that was saved when the player closed.
        assertEquals(75_000L, vm.playerSessionSource!!.startPositionMs)
    }

    companion object {
        private val backend = BackendStubServer(port = 0)
        private val iptv = IptvStubServer(port = 0)

        @BeforeClass @JvmStatic fun startServers() {
            backend.start()
            iptv.start()
            System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
        }

        @AfterClass @JvmStatic fun stopServers() {
            // Unlike the other classes, this one stops the IPTV server before the backend.
            iptv.stop()
            backend.stop()
        }
    }
}
