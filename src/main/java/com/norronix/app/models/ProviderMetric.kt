/*
 * Models the state of one measured value: still loading, present with an optional observation
 * time, unavailable for a listed reason, or failed with a code and message.
 */
package com.norronix.app.models

sealed interface ProviderMetric<out T> {
    data object Loading : ProviderMetric<Nothing>

    data class Available<T>(
        val value: T,
        val observedAtEpochMillis: Long? = null,
    ) : ProviderMetric<T>

    data class Unavailable(
        val reason: ProviderMetricUnavailableReason,
    ) : ProviderMetric<Nothing>

    data class Failed(
        val code: String,
        val message: String,
    ) : ProviderMetric<Nothing>
}
