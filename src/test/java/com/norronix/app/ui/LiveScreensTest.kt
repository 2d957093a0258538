/*
 * Drives MainActivity under Robolectric against an IptvStubServer and a BackendStubServer, which
 * the companion object starts once for the whole class. Before each test the order-0 rule resets
 * the app singletons, so the order-1 compose rule launches a fresh activity. Each test first adds
 * the Xtream account through AkiViewModel and waits for its catalogue, then clicks through Live
 * TV, the guide, search or favourites. The helpers find nodes by visible text or content
 * description, and the assertions check both the screen and view model state such as the player's
 * URL and the window brightness.
 */
package com.norronix.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.MainActivity
import com.norronix.app.ProviderSetupState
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Live TV, guide, search and favourites as MainActivity composes them, over an Xtream provider from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveScreensTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the singletons are reset before the
     * activity of the next test is created.
     */
    @get:Rule(order = 0) val reset = object : ExternalResource() { override fun before() = resetAppSingletons() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every read, so it always returns the view model of the activity that the rule
     * currently holds.
     */
    private val model get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /** Adds the stand-in's Xtream account the way the add-provider sheet does and waits for its catalogue and guide. */
    private fun addXtreamProvider() {
        // Calling waitForIdle inside the condition lets pending main-thread work run between
        // polls, so that startup can finish.
        rule.waitUntil(20_000) { rule.waitForIdle(); model.isStartupComplete }
        rule.runOnUiThread { model.addProvider("Stub TV", "xtream", iptv.baseUrl, "demo", "demo123") }
        // The test goes on only once setup is Completed and all three channels are loaded, so
        // later lookups by channel name do not race the catalogue load.
        rule.waitUntil(30_000) { rule.waitForIdle(); model.setupState == ProviderSetupState.Completed && model.channels.size == 3 }
    }

    /**
     * Reads the unmerged tree, so text inside a merged clickable row still counts as its own node;
     * the result is 0 when nothing matches.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitFor(text: String, atLeast: Int = 1) = rule.waitUntil(10_000) { count(text) >= atLeast }

    /**
     * Tabs are found by content description, and that description must be unique or the click
     * fails.
     */
    private fun openTab(name: String) = rule.onNodeWithContentDescription(name).performClick()

    /** Live TV: opens the category picker and picks [category]. */
    private fun pickCategory(category: String) {
        openTab("Live TV")
        rule.onNodeWithText("All Channels").performClick()
        // Scrolls the picker list until the category's entry exists, because entries further down
        // may not be composed yet.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(category))
        rule.onNodeWithText(category).performClick()
        // After the pick, the category name appears in upper case, so "News" is awaited as "NEWS".
        waitFor(category.uppercase())
    }

    /** The heart button in the row or card of channel [name]. */
    private fun heartOf(name: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(name)))

    @Test fun browsesCategoryAndOpensChannel() {
        addXtreamProvider()
        pickCategory("News")
        // Picking News hides the sports channel, so its name must not appear anywhere.
        assertEquals(0, count("Norro Sport 1"))
        rule.onNodeWithText("Norro Weather").performClick()
        // The embedded player opens; the bar under it names the channel and the programme airing now.
        rule.waitUntil(10_000) {
            // All three checks apply to one node, so the player bar's merged node must carry the
            // minimize description, the channel name and the current programme together.
            rule.onAllNodes(hasContentDescription("Minimize player") and hasText("Norro Weather") and hasText("Forecast"))
                .fetchSemanticsNodes().size == 1
        }
        // The expected stream URL contains the server base URL and the account's username and
        // password as path parts.
        assertEquals("${iptv.baseUrl}/live/demo/demo123/102.ts", model.playerSessionSource?.url)
        val root = rule.activity.window.decorView
        // createBitmap throws on a zero width or height, so each dimension is raised to at least 1
        // pixel.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        // The path is relative, so the PNG lands in a target folder under the working directory of
        // the test run.
        File("target/live-tv.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Full screen (what the player's corner button does), a brightness swipe on the left half,
        // then back to the split view: the window follows the system brightness again.
        rule.runOnUiThread { model.currentScreen = AkiScreen.LivePlayer }
        // Drags upward from 70% to 30% of the height at a quarter of the width, which is on the
        // left half, and so raises the brightness above 0.5.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.25f, height * 0.7f), Offset(width * 0.25f, height * 0.3f)) }
        assertTrue(rule.activity.window.attributes.screenBrightness > 0.5f)
        rule.onNodeWithContentDescription("Split View").performClick()
        rule.waitForIdle()
        // BRIGHTNESS_OVERRIDE_NONE means the window has no brightness of its own, so leaving full
        // screen must clear the value set by the swipe.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, rule.activity.window.attributes.screenBrightness)
    }

    @Test fun guideShowsChannelProgrammes() {
        addXtreamProvider()
        pickCategory("Sports")
        rule.onNodeWithContentDescription("TV Guide").performClick()
        waitFor("TV GUIDE")
        waitFor("Match Day")
        waitFor("Highlights")
        // The Sports filter leaves exactly one channel row, and no other channel's programme or
        // the empty-guide placeholder may appear.
        assertEquals(1, count("Norro Sport 1"))
        assertEquals(0, count("Morning Bulletin"))
        assertEquals(0, count("No Program Information"))
        // Focusing the second programme scrolls it to the start of the row, beside the channel cell.
        val blocks = rule.onAllNodes(hasClickAction() and (hasText("Match Day") or hasText("Highlights")))
        blocks[1].performSemanticsAction(SemanticsActions.RequestFocus)
        rule.waitForIdle()
        val cell = rule.onNode(hasClickAction() and hasText("Norro Sport 1")).fetchSemanticsNode().boundsInRoot
        // After the focus scroll, the block's left edge must meet the channel cell's right edge
        // within 1 pixel.
        assertEquals(cell.right, blocks[1].fetchSemanticsNode().boundsInRoot.left, 1f)
    }

    @Test fun searchFindsChannelMovieAndSeries() {
        addXtreamProvider()
        rule.onNodeWithContentDescription("Search").performClick()
        // Each entry gives a query, the section heading with its result count, and the title that
        // must be listed under it.
        listOf(
            Triple("sport", "Live Channels (1)", "Norro Sport 1"),
            Triple("harbour", "Movies (1)", "Harbour Run"),
            Triple("valley", "TV Series (1)", "Quiet Valley"),
        ).forEach { (query, section, name) ->
            rule.onNode(hasSetTextAction()).performTextReplacement(query)
            waitFor(section)
            waitFor(name)
        }
        rule.onNode(hasSetTextAction()).performTextReplacement("nothing like this")
        // The empty state repeats the query inside quotes.
        waitFor("No results for \"nothing like this\"")
    }

    @Test fun addsAndRemovesFavourite() {
        addXtreamProvider()
        openTab("Live TV")
        waitFor("Norro News")
        heartOf("Norro News").performClick()
        // Exactly one heart must switch to its remove description, which confirms that the
        // favourite was saved before the tab changes.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Remove from favorites")).fetchSemanticsNodes().size == 1 }
        openTab("Favorites")
        waitFor("Norro News")
        // Favorites lists only the channel that was marked.
        assertEquals(0, count("Norro Weather"))
        // Clicking the same heart inside Favorites removes the channel, and with no favourites
        // left the screen shows the hint text.
        heartOf("Norro News").performClick()
        waitFor("Tap the heart on a channel in Live TV to keep it here.")
        assertEquals(0, count("Norro News"))
    }

    companion object {
        /**
         * Port 0 lets the system choose a free port, and the tests then use baseUrl to reach the
         * server.
         */
        private val backend = BackendStubServer(port = 0)
        private val iptv = IptvStubServer(port = 0)

        @BeforeClass @JvmStatic fun startServers() {
            backend.start()
            iptv.start()
            // The API base URL is set before any test's activity starts, because @BeforeClass runs
            // before the rules of the first test.
            System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
        }

        /**
         * Runs once after the last test of the class, so the servers are shared by every test in
         * it.
         */
        @AfterClass @JvmStatic fun stopServers() {
            backend.stop()
            iptv.stop()
        }
    }
}
