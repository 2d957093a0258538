/*
 * Pure, stateless decisions for reconciling history, provider settings and entitlements between
 * devices; every function reads only its arguments, so calls need no order.
 */
package com.norronix.app.domain

import com.norronix.app.models.ProgramEntry

object CrossPlatformParityPolicy {
    /**
     * A null local time means no local play, so the remote entry wins; equal timestamps keep
     * local.
     */
    fun shouldAcceptRemoteHistory(localPlayedAtMillis: Long?, remotePlayedAtMillis: Long): Boolean =
        localPlayedAtMillis == null || remotePlayedAtMillis > localPlayedAtMillis

    fun providerSyncKey(sourceKind: String, endpoint: String, username: String? = null): String {
        val normalizedKind = sourceKind.trim().lowercase()
        val normalizedEndpoint = endpoint.trim()
        return if (normalizedKind in setOf("xtream", "stalker")) {
            "$normalizedKind|$normalizedEndpoint|${username.orEmpty().trim().lowercase()}"
        } else {
            "$normalizedKind|$normalizedEndpoint"
        }
    }

    fun isCloudSyncableProviderEndpoint(endpoint: String): Boolean {
        val normalized = endpoint.trim().lowercase()
        // Blank endpoints and file: or content: URIs are rejected.
        return normalized.isNotEmpty() &&
            !normalized.startsWith("file:") &&
            !normalized.startsWith("content:")
    }

    fun remapEPGEntries(entries: List<ProgramEntry>, channelID: String): List<ProgramEntry> =
        entries.map { it.copy(channelID = channelID) }

    fun replacingPathExtension(url: String, extension: String): String {
        val normalizedExtension = extension.trim().removePrefix(".").lowercase()
        if (normalizedExtension.isEmpty()) return url

        val queryIndex = url.indexOf('?').takeIf { it >= 0 } ?: url.length
        val fragmentIndex = url.indexOf('#').takeIf { it >= 0 } ?: url.length
        val suffixIndex = minOf(queryIndex, fragmentIndex)
        var body = url.substring(0, suffixIndex)
        val suffix = url.substring(suffixIndex)

        val lastSlash = body.lastIndexOf('/')
        val lastDot = body.lastIndexOf('.')
        if (lastDot > lastSlash) body = body.substring(0, lastDot)
        return "$body.$normalizedExtension$suffix"
    }

    fun hasProEntitlement(storeEntitled: Boolean, backendEntitled: Boolean): Boolean =
        storeEntitled || backendEntitled
}
