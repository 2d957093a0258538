/*
 * Groups a provider's catalogue counts (channels, movies, series and per-category item counts),
 * each held in a ProviderMetric.
 */
package com.norronix.app.models

data class ProviderCatalogueInsights(
    val channelCount: ProviderMetric<Int>,
    val movieCount: ProviderMetric<Int>,
    val seriesCount: ProviderMetric<Int>,
    val categories: ProviderMetric<List<ProviderCategoryCount>>
)
