/*
 * Room entity for one cached channel of a provider, keyed by id; the composite index on providerID
 * then groupID helps queries filtering by provider alone or by provider and group.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cached_channels",
    indices = [Index(value = ["providerID", "groupID"])]
)
data class CachedChannelEntity(
    @PrimaryKey
    val id: String,
    val providerID: String,
    val name: String,
    val groupID: String? = null,
    val streamURL: String,
    val logoURL: String? = null,
    val tvgID: String? = null
)
