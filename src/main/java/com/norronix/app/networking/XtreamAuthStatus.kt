package com.norronix.app.networking

/**
 * Xtream auth response status
 */
data class XtreamAuthStatus(
    val isAuthorized: Boolean,
    val status: String,
    val expiryDateEpoch: Long?,
    val maxConnections: Int?,
    val activeConnections: Int?
)
