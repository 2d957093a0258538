/*
 * Serializable season: its number, name and full list of episodes.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: String,
    val seasonNumber: Int,
    val name: String,
    val episodes: List<Episode>,
)
