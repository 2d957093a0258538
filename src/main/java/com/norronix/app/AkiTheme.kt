/*
 * Builds the app's root content: the main screen and then the update prompt, both inside a dark
 * Material colour scheme whose primary colour is AkiColors.AccentBlue, so both read the same
 * theme.
 */
package com.norronix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norronix.app.update.AndroidAppUpdatePrompt

object AkiColors {
    val AccentBlue = Color(0xFF00C6FF)
}

/**
 * The app's content: the main screen in a dark Material theme, with the update notice over it
 * when the backend announces a newer version.
 */
@Composable
fun AkiThemeWrapper() {
    MaterialTheme(colorScheme = darkColorScheme(primary = AkiColors.AccentBlue)) {
        AkiMainScreen()
        AndroidAppUpdatePrompt()
    }
}
