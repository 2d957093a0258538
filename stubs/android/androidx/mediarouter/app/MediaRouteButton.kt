// Stand-in for androidx.mediarouter.app.MediaRouteButton (androidx.mediarouter). No registry this
// build can reach serves androidx.mediarouter, so this is a plain button view: it shows, and with
// no media routes to discover a tap only reports that no devices were found.
package androidx.mediarouter.app

import android.content.Context
import android.widget.ImageButton
import android.widget.Toast

open class MediaRouteButton(context: Context) : ImageButton(context) {
    init {
        contentDescription = "Cast"
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setImageResource(android.R.drawable.ic_menu_share)
        // The library button opens a route chooser; this one only toasts.
        setOnClickListener { Toast.makeText(context, "No devices found", Toast.LENGTH_SHORT).show() }
    }
}
