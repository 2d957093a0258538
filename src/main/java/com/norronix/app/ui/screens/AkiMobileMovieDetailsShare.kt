/*
 * Click handler for Share: it sends a plain-text message with the movie's name and stream URL
 * through the system share chooser, then closes the top menu.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.norronix.app.models.Movie

/**
 * Share option logic
 */
internal class AkiMobileMovieDetailsShare(
    private val movie: Movie,
    private val context: Context,
    private val showTopMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val sendIntent =
            Intent().apply {
                action = Intent.ACTION_SEND
                // The message has two lines: the Watching line with the movie name, then the
                // stream URL on its own.
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Watching ${movie.name} on NorroNix\n${movie.streamURL}"
                )
                type = "text/plain"
            }
        context.startActivity(Intent.createChooser(sendIntent, "Share Movie"))
        showTopMenu.value = false
    }
}
