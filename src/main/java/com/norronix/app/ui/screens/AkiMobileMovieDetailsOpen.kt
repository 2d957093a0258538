/*
 * Click handler for Open with: it views the movie's stream URL as video through the system
 * chooser, then closes the top menu.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norronix.app.models.Movie

/**
 * Open option logic
 */
internal class AkiMobileMovieDetailsOpen(
    private val context: Context,
    private val movie: Movie,
    private val showTopMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(movie.streamURL)
                // Data and type are set together, since setting either one alone on an Intent
                // clears the other.
                setDataAndType(data, "video/*")
            }
        context.startActivity(Intent.createChooser(intent, "Open with"))
        showTopMenu.value = false
    }
}
