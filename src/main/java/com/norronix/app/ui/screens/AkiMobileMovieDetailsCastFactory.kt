/*
 * Acts as a (Context) -> MediaRouteButton function: it creates a media route button and has the
 * Cast framework set it up.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

internal object AkiMobileMovieDetailsCastFactory : (Context) -> MediaRouteButton {

    override operator fun invoke(ctx: Context): MediaRouteButton {
        val button = MediaRouteButton(ctx)
        // Setup errors are only logged, so the caller gets the button either way.
        try {
            CastButtonFactory.setUpMediaRouteButton(ctx, button)
        } catch (e: Exception) {
            Log.e("AkiCast", "Movie Cast setup failed", e)
        }
        return button
    }
}
