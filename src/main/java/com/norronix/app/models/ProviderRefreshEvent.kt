/*
 * Holds the timing and outcome of one provider operation; completion time and duration are
 * nullable, and errorMessage defaults to null when omitted.
 */
package com.norronix.app.models

data class ProviderRefreshEvent(
    val operation: String,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long?,
    val durationMillis: Long?,
    val succeeded: Boolean,
    val errorMessage: String? = null
)
