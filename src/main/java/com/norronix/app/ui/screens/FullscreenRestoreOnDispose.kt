package com.norronix.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class FullscreenRestoreOnDispose(
    private val isInMultiWindow: Boolean,
    private val activity: Activity?,
    private val window: Window?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Orientation is left alone in multi-window mode; otherwise resetting to unspecified
        // releases any lock.
        if (!isInMultiWindow) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // With no window, system bars stay hidden and keep-screen-on stays set.
        window?.let { systemWindow ->
            val controller = WindowCompat.getInsetsController(systemWindow, view)
            controller.show(WindowInsetsCompat.Type.systemBars())
            systemWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
