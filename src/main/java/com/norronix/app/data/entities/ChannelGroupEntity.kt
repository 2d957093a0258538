/*
 * Room entity for one channel group of a provider, keyed by id and indexed on providerID so a
 * provider's groups can be found without a full scan.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "channel_groups",
    indices = [Index(value = ["providerID"])]
)
data class ChannelGroupEntity(
    @PrimaryKey
    val id: String,
    val providerID: String,
    val name: String
)
