package com.norronix.app.models

/** Capacités du backend : EPG complet, EPG court et User-Agent requis. */
data class ProviderBackendCapability(
    val fullEpgSupported: Boolean,
    val shortEpgSupported: Boolean,
    val requiresUserAgent: Boolean
)
