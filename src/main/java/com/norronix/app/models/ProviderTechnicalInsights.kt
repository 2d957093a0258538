/*
 * Technical provider insights, holding only whether the transport is secure, as a ProviderMetric.
 */
package com.norronix.app.models

data class ProviderTechnicalInsights(
    val secureTransport: ProviderMetric<Boolean>
)
