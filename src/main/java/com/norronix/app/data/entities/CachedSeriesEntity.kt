/*
 * Room entity for one cached series of a provider, keyed by id and indexed on providerID then
 * categoryID.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cached_series",
    indices = [Index(value = ["providerID", "categoryID"])]
)
/**
 * The primary key id is a separate field from providerSeriesID; category, cover, summary and cast
 * may be null.
 */
data class CachedSeriesEntity(
    @PrimaryKey
    val id: String,
    val providerID: String,
    val providerSeriesID: String,
    val name: String,
    val categoryID: String? = null,
    val coverURL: String? = null,
    val summary: String? = null,
    val cast: String? = null
)
