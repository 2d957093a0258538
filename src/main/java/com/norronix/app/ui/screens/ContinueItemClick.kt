/*
 * Handles a click on a continue item by branching on its kind; a channel is selected and the
 * screen switches to the live player, while a movie or series only calls the matching view model
 * method.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel

internal class ContinueItemClick(
    private val item: MobileContinueItem,
    private val viewModel: AkiViewModel
) : Function0<Unit> {
    override fun invoke() {
        val kind = item.kind
        if (kind is MobileContinueKind.ChannelItem) {
            viewModel.selectChannel(kind.channel)
            viewModel.currentScreen = AkiScreen.LivePlayer
            return
        }
        // Any kind other than these three leaves the click with no effect.
        if (kind is MobileContinueKind.MovieItem) {
            viewModel.selectMovie(kind.movie)
        } else if (kind is MobileContinueKind.SeriesItem) {
            viewModel.openSeriesDetails(kind.series)
        }
    }
}
