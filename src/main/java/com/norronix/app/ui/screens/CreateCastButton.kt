package com.norronix.app.ui.screens

import android.content.Context
import com.google.android.gms.cast.framework.CastButtonFactory

private object CreateCastButton : (Context) -> androidx.mediarouter.app.MediaRouteButton {
    /**
     * A failed Cast setup is only logged; the unconfigured button is still returned.
     */
    override fun invoke(ctx: Context): androidx.mediarouter.app.MediaRouteButton =
        androidx.mediarouter.app.MediaRouteButton(ctx).also { button ->
            try { CastButtonFactory.setUpMediaRouteButton(ctx, button) }
            catch (e: Exception) { android.util.Log.e("AkiCast", "Cast setup failed", e) }
        }
}
