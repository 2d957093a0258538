/*
 * Cleanup that runs when its disposable effect leaves composition, undoing window changes. Outside
 * multi-window mode it restores decor-fitting layout, releases any forced orientation and shows
 * the system bars again; in every case it clears the keep-screen-on flag.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class WindowRestoreDisposableEffectResult(
    private val isInMultiWindow: Boolean,
    private val window: Window,
    private val activity: Activity,
    private val controller: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
        // The multi-window flag is fixed at construction, so a mode change made afterwards is not
        // seen here.
        if (!isInMultiWindow) {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Cleared in both branches so the screen can sleep again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
