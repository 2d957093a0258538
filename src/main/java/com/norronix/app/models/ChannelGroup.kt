/*
 * Serializable id and display name of a channel group.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelGroup(
    val id: String,
    val name: String,
)
