/*
 * Builds a cast route button for the given context and wires it to the cast framework when setup
 * succeeds.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

object SeriesCastButton : (Context) -> MediaRouteButton {
    override fun invoke(ctx: Context): MediaRouteButton {
        val button = MediaRouteButton(ctx)
        try {
            CastButtonFactory.setUpMediaRouteButton(ctx, button)
        } catch (e: Exception) {
            Log.e("AkiCast", "Series Cast setup failed", e)
        }
        return button
    }
}
