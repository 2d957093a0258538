package com.norronix.app.update

import androidx.compose.ui.graphics.Color

/**
 * Colours of the update dialog, taken from the values the app's screens use.
 */
internal object UpdateDialogColors {
    val TextSecondary = Color.White.copy(alpha = 0.72f)
    val Red = Color(0xFFFF6170)
    val SurfaceVariant = Color(0xFF1C1C1E)
    val OnRed = Color.White
}
