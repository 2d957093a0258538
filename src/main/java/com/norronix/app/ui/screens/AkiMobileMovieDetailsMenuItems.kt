/*
 * Adds the two entries of the movie details dropdown menu, Share and Open with, inside the menu's
 * column scope. Each entry's click handler is an object that holds the movie, the context and the
 * shared menu flag. Choosing either entry starts its chooser and then closes the menu.
 */
package com.norronix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norronix.app.models.Movie

/**
 * Dropdown menu items
 */
@Composable
internal fun ColumnScope.AkiMobileMovieDetailsMenuItems(
    movie: Movie,
    context: Context,
    showTopMenu: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Share") },
        onClick =
            AkiMobileMovieDetailsShare(movie, context, showTopMenu),
        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) }
    )
    // The argument order differs from Share: here the context comes before the movie.
    DropdownMenuItem(
        text = { Text("Open with") },
        onClick =
            AkiMobileMovieDetailsOpen(context, movie, showTopMenu),
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) }
    )
}
