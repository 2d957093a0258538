/*
 * Wraps the epg_listings JSON array, and a missing key decodes to an empty list.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class XtreamEPGResponse(
    val epg_listings: List<XtreamEPGListing> = emptyList()
)
