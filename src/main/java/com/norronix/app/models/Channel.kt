package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * A live channel. groupID, logoURL and tvgID may be absent; tvgID is the XMLTV channel id.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val groupID: String? = null,
    val streamURL: String,
    val logoURL: String? = null,
    val tvgID: String? = null,
    val isLive: Boolean = true,
)
