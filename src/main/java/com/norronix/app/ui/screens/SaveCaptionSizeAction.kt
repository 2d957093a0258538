/*
 * A callback that applies one chosen caption size: it updates the Compose state first, so the UI
 * reacts at once, then persists it.
 */
package com.norronix.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState

private class SaveCaptionSizeAction(
    private val size: Float,
    private val captionPreferences: SharedPreferences,
    private val captionSizeSp: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        captionSizeSp.floatValue = size
        // apply writes asynchronously, so the caller does not wait on disk.
        captionPreferences.edit().putFloat("caption_size_sp", size).apply()
    }
}
