/*
 * Serializable series listing with app and provider ids; it holds no seasons or episodes.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Series(
    val id: String,
    val providerSeriesID: String,
    val name: String,
    val categoryID: String? = null,
    val coverURL: String? = null,
    val summary: String? = null,
    val cast: String? = null,
)
