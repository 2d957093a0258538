/*
 * Builds one provider's insights snapshot purely from the stored provider entity, without any
 * measurement. It copies the identity fields and the creation time, fills in the last catalogue
 * refresh time when one exists, and derives transport security from the endpoint's scheme. Every
 * other metric is set to unavailable with reason NOT_MEASURED. Because all fields are vals,
 * supplying real values means creating a modified copy.
 */
package com.norronix.app.models

import com.norronix.app.data.entities.ProviderEntity

/**
 * Identity fields are plain values, while every measurement is wrapped in ProviderMetric so that
 * each one carries its own state.
 */
data class ProviderInsightsSnapshot(
    val providerId: String,
    val providerName: String,
    val sourceKind: String,
    val createdAtEpochMillis: Long,
    val catalogue: ProviderCatalogueInsights,
    val connection: ProviderConnectionInsights,
    val epg: ProviderEpgInsights,
    val refresh: ProviderRefreshInsights,
    val backend: ProviderBackendInsights,
    val streamHealth: ProviderMetric<ProviderStreamHealth>,
    val technical: ProviderTechnicalInsights,
) {
    companion object {
        /**
         * The result depends only on the entity's fields, so the same entity always yields an
         * equal snapshot.
         */
        fun fromProvider(provider: ProviderEntity): ProviderInsightsSnapshot {
            // A single shared instance can fill every metric field because ProviderMetric is
            // covariant and Unavailable is a ProviderMetric<Nothing>.
            val unavailable = ProviderMetric.Unavailable(ProviderMetricUnavailableReason.NOT_MEASURED)
            val secureTransport = when {
                provider.endpoint.startsWith("https://", ignoreCase = true) -> {
                    ProviderMetric.Available(value = true)
                }

                provider.endpoint.startsWith("http://", ignoreCase = true) -> {
                    ProviderMetric.Available(value = false)
                }

                else -> unavailable
            }
            return ProviderInsightsSnapshot(
                providerId = provider.id,
                providerName = provider.name,
                sourceKind = provider.sourceKind,
                createdAtEpochMillis = provider.createdAt,
                catalogue = ProviderCatalogueInsights(
                    channelCount = unavailable,
                    movieCount = unavailable,
                    seriesCount = unavailable,
                    categories = unavailable,
                ),
                connection = ProviderConnectionInsights(
                    reachability = unavailable,
                    latencyMillis = unavailable,
                    authorization = unavailable,
                    accountExpirationEpochSeconds = unavailable,
                    connectionUsage = unavailable,
                ),
                epg = ProviderEpgInsights(
                    totalChannelCount = unavailable,
                    mappedChannelCount = unavailable,
                    coveragePercent = unavailable,
                    lastRefreshEpochMillis = unavailable,
                ),
                refresh = ProviderRefreshInsights(
                    lastCatalogueRefreshEpochMillis = provider.lastRefreshedAt?.let {
                        // The refresh time also serves as its own observation time:
                        // lastRefreshedAt 5000 becomes Available(5000, observedAtEpochMillis =
                        // 5000), while null falls back to NOT_MEASURED.
                        ProviderMetric.Available(it, observedAtEpochMillis = it)
                    } ?: unavailable,
                    latestEvent = unavailable,
                    recentEvents = unavailable,
                ),
                backend = ProviderBackendInsights(
                    capability = unavailable,
                    latestJob = unavailable,
                    recentFailureCount = unavailable,
                ),
                streamHealth = unavailable,
                technical = ProviderTechnicalInsights(
                    secureTransport = secureTransport,
                ),
            )
        }
    }
}
