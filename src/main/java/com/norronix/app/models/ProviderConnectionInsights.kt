/*
 * Groups a provider's connection diagnostics (reachability, latency, authorization, account expiry
 * and connection usage), each held in a ProviderMetric.
 */
package com.norronix.app.models

/**
 * By their names, latency is in milliseconds and account expiry in epoch seconds, both as Long.
 */
data class ProviderConnectionInsights(
    val reachability: ProviderMetric<ProviderReachability>,
    val latencyMillis: ProviderMetric<Long>,
    val authorization: ProviderMetric<ProviderAuthorization>,
    val accountExpirationEpochSeconds: ProviderMetric<Long>,
    val connectionUsage: ProviderMetric<ProviderConnectionUsage>
)
