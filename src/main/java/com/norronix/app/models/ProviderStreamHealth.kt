/*
 * Counts of playable and failed streams from one sample, stamped with its time in epoch
 * milliseconds.
 */
package com.norronix.app.models

data class ProviderStreamHealth(
    val playableCount: Int,
    val failedCount: Int,
    val sampledAtEpochMillis: Long
)
