/*
 * Serializable program guide that maps each channel ID to its program entries, defaulting to
 * empty.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class EPGSnapshot(
    // channelID -> programs
    val entriesByChannel: Map<String, List<ProgramEntry>> = emptyMap(),
)
