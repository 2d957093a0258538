/*
 * Bundles the last catalogue refresh time with the latest and recent refresh events, each wrapped
 * as a ProviderMetric.
 */
package com.norronix.app.models

data class ProviderRefreshInsights(
    val lastCatalogueRefreshEpochMillis: ProviderMetric<Long>,
    val latestEvent: ProviderMetric<ProviderRefreshEvent>,
    val recentEvents: ProviderMetric<List<ProviderRefreshEvent>>
)
