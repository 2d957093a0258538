/*
 * Launches MainActivity under Robolectric with native graphics, waits for a node whose text
 * contains "Add Provider", then draws the window's decor view into a bitmap and writes it as a
 * PNG. The reset rule runs before the compose rule launches the activity, so the app starts with
 * empty singletons. The backend server starts once for the class and its URL is set before any
 * activity is created.
 */
package com.norronix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsDisplayed
import com.norronix.stubs.BackendStubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app the way the launcher does and saves its first screen to target/app-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order 0 makes the reset happen before the activity is launched.
     */
    @get:Rule(order = 0) val reset = object : ExternalResource() { override fun before() = resetAppSingletons() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsToFirstScreen() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Add Provider", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Add Provider", substring = true).onFirst().assertIsDisplayed()
        val root = rule.activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height when the view
        // has no size.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, which owns the view hierarchy.
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        File("target/app-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private val backend = BackendStubServer(port = 0)

        @BeforeClass @JvmStatic fun startBackend() {
            backend.start()
            System.setProperty("aki.api.base_url", "${backend.baseUrl}/api")
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }
}
