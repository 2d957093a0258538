// Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (play-services-cast-framework).
// No registry this build can reach serves the Google Cast framework, so there is no route selector to
// attach: setting up a button leaves it as it is.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, mediaRouteButton: MediaRouteButton) = Unit
}
