// Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework).
// No registry this build can reach serves the Google Cast framework; this only hands out one shared
// instance, which has no sessions and finds no receivers.
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor() {
    companion object {
        private val shared = CastContext()

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared
    }
}
