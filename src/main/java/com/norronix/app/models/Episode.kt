/*
 * Serializable episode record with season and episode numbers and a stream URL; summary and
 * runtime are optional and default to null.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: String,
    val providerEpisodeID: String,
    val title: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val streamURL: String,
    val summary: String? = null,
    val runtimeSeconds: Long? = null,
)
