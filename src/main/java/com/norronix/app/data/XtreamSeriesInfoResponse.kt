/*
 * Serializable model of a series-info reply; absent fields fall back to empty collections or null.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class XtreamSeriesInfoResponse(
    val episodes: Map<String, List<XtreamEpisode>> = emptyMap(),
    val info: XtreamSeries? = null,
    val seasons: List<XtreamSeasonInfo> = emptyList()
)
