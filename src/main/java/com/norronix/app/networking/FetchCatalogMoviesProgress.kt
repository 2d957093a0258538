/*
 * Turns each movie list it is called with into a CatalogSnapshot, combined with groups, channels
 * and categories fixed at construction and an empty series list, and passes that snapshot to the
 * optional progress callback.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie

internal class FetchCatalogMoviesProgress(
    private val onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)?,
    private val allGroups: List<ChannelGroup>,
    private val channels: List<Channel>,
    private val movieCategories: List<ChannelGroup>,
    private val seriesCategories: List<ChannelGroup>
) : suspend (List<Movie>) -> Unit {
    override suspend fun invoke(movies: List<Movie>) {
        // With a null callback the call does nothing and builds no snapshot.
        onProgressSnapshot?.invoke(
            CatalogSnapshot(
                groups = allGroups,
                channels = channels,
                movieCategories = movieCategories,
                movies = movies,
                seriesCategories = seriesCategories,
                series = emptyList()
            )
        )
    }
}
