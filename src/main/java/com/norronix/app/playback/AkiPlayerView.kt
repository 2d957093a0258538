/*
 * Embeds a media3 PlayerView in Compose, bound to a PlayerSession's player, with subtitle size and
 * resize mode applied on each recomposition.
 */
package com.norronix.app.playback

import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Shows the session's player with no built-in controls; the player screens draw their own.
 * resizeMode 0 fits the video, 4 zooms it to fill.
 */
@Composable
fun AkiPlayerView(
    session: PlayerSession,
    modifier: Modifier = Modifier,
    subtitleTextSizeSp: Float = 20f,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
) {
    // update runs on every recomposition and rebinds the view if the session now hands out a
    // different player; onRelease detaches it, so a disposed view keeps no player.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                useController = false
                player = session.player
            }
        },
        update = { view ->
            if (view.player !== session.player) view.player = session.player
            view.resizeMode = resizeMode
            view.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSizeSp)
        },
        onRelease = { view -> view.player = null },
        modifier = modifier,
    )
}
