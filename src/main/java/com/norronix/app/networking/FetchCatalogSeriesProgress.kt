/*
 * Builds a CatalogSnapshot from each series list it receives plus the groups, channels, categories
 * and movies captured at construction, then hands it to the optional progress callback.
 * FetchCatalogSync creates it only after the movie step has finished, so every snapshot carries
 * the full movie list.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

internal class FetchCatalogSeriesProgress(
    private val onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)?,
    private val allGroups: List<ChannelGroup>,
    private val channels: List<Channel>,
    private val movieCategories: List<ChannelGroup>,
    private val movies: List<Movie>,
    private val seriesCategories: List<ChannelGroup>
) : suspend (List<Series>) -> Unit {
    override suspend fun invoke(series: List<Series>) {
        // A null callback skips snapshot building entirely.
        onProgressSnapshot?.invoke(
            CatalogSnapshot(
                groups = allGroups,
                channels = channels,
                movieCategories = movieCategories,
                movies = movies,
                seriesCategories = seriesCategories,
                series = series
            )
        )
    }
}
