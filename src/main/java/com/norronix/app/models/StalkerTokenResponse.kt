/*
 * Serializable token response whose two fields are optional and default to null.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class StalkerTokenResponse(
    val js: StalkerTokenJs? = null,
    val url: String? = null
)
