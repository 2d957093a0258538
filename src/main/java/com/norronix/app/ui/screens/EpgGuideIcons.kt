/*
 * Holds two fixed icon slots: a white back arrow announced as closing the guide, and an
 * accent-coloured refresh icon.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * As an object it is initialised once, so each lambda is a single shared instance that callers can
 * pass straight into slot parameters.
 */
object EpgGuideIcons {
    /**
     * Screen readers announce contentDescription, so keep it accurate if the icon changes.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Close TV guide", tint = Color.White) }
    /**
     * The color is ARGB: alpha FF (opaque), red 00, green C6, blue FF.
     */
    internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "Refresh guide", tint = Color(0xFF00C6FF)) }
}
