/*
 * Builds a MediaRouteButton for a Context and hooks it to the Cast framework, returning the button
 * in every case.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

internal object CastRouteButtonFactory : Function1<Context, MediaRouteButton> {
    override fun invoke(ctx: Context): MediaRouteButton {
        val button = MediaRouteButton(ctx)
        // A failed Cast setup is only logged, so the caller still gets an unconfigured button.
        try {
            CastButtonFactory.setUpMediaRouteButton(ctx, button)
        } catch (e: Exception) {
            Log.e("AkiCast", "Cast setup failed", e)
        }
        return button
    }
}
