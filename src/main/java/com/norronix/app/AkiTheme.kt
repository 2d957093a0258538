package com.norronix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AkiColors {
    val AccentBlue = Color(0xFF00C6FF)
}

/**
 * The app's content: the main screen in a dark Material theme.
 */
@Composable
fun AkiThemeWrapper() {
    MaterialTheme(colorScheme = darkColorScheme(primary = AkiColors.AccentBlue)) {
        AkiMainScreen()
    }
}
