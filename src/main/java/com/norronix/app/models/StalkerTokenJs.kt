package com.norronix.app.models

import kotlinx.serialization.Serializable

/** The "js" object of a handshake reply, e.g. {"js":{"token":"…"}}. */
@Serializable
data class StalkerTokenJs(
    val token: String? = null,
)
