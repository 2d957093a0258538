package com.norronix.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState

private class SaveCaptionSize(
    private val size: Float,
    private val captionPreferences: SharedPreferences,
    private val captionSizeSp: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // State changes first so captions redraw at once; apply() then persists asynchronously.
        captionSizeSp.floatValue = size
        captionPreferences.edit().putFloat("caption_size_sp", size).apply()
    }
}
