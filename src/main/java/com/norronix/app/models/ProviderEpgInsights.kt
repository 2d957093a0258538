/*
 * Groups a provider's EPG metrics, each of which may be loading, available, unavailable or failed.
 */
package com.norronix.app.models

data class ProviderEpgInsights(
    val totalChannelCount: ProviderMetric<Int>,
    val mappedChannelCount: ProviderMetric<Int>,
    val coveragePercent: ProviderMetric<Double>,
    val lastRefreshEpochMillis: ProviderMetric<Long>,
)
