package com.norronix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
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
    // Items appear in call order, Share first, then Open; each action closes the menu itself.
    DropdownMenuItem(
        text = ComposableSingletonsAkiMobileMovieDetailsViewKt.lambda9,
        onClick =
            AkiMobileMovieDetailsShare(movie, context, showTopMenu),
        leadingIcon = ComposableSingletonsAkiMobileMovieDetailsViewKt.lambda10
    )
    DropdownMenuItem(
        text = ComposableSingletonsAkiMobileMovieDetailsViewKt.lambda11,
        onClick =
            AkiMobileMovieDetailsOpen(context, movie, showTopMenu),
        leadingIcon = ComposableSingletonsAkiMobileMovieDetailsViewKt.lambda12
    )
}
