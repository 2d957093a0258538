/*
 * Groups a provider's backend diagnostics (its capabilities, latest job and recent failure count),
 * each held in a ProviderMetric.
 */
package com.norronix.app.models

data class ProviderBackendInsights(
    val capability: ProviderMetric<ProviderBackendCapability>,
    val latestJob: ProviderMetric<ProviderBackendJob>,
    val recentFailureCount: ProviderMetric<Int>
)
