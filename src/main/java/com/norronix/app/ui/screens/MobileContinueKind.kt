/*
 * Wraps a Channel, Movie or Series so one item list can mix them.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/**
 * Sealed, so a when over kinds can be exhaustive.
 */
internal sealed class MobileContinueKind {
    data class ChannelItem(val channel: Channel) : MobileContinueKind()
    data class MovieItem(val movie: Movie) : MobileContinueKind()
    data class SeriesItem(val series: Series) : MobileContinueKind()
}
