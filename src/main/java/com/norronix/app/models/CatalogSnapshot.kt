/*
 * Serializable bundle of a provider's full catalog, with live, movie and series groups and items;
 * every list defaults to empty.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSnapshot(
    val groups: List<ChannelGroup> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val movieCategories: List<ChannelGroup> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val seriesCategories: List<ChannelGroup> = emptyList(),
    val series: List<Series> = emptyList()
)
