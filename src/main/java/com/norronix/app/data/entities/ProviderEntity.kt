/*
 * Stores each provider as one Room row, keyed by a caller-supplied string id rather than a
 * generated one.
 */
package com.norronix.app.data.entities

/**
 * Credentials, usernameHint and lastRefreshedAt are nullable and default to null, so a new row may
 * omit them.
 */
@androidx.room.Entity(tableName = "providers")
data class ProviderEntity(
    @androidx.room.PrimaryKey val id: String,
    val name: String,
    val sourceKind: String,
    val endpoint: String,
    val username: String? = null,
    val password: String? = null,
    val usernameHint: String? = null,
    val createdAt: Long,
    val lastRefreshedAt: Long? = null,
    val epgTimeShiftHours: Int = 0 // Offset del EPG in ore, default 0
)
