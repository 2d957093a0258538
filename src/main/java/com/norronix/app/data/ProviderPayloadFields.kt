/*
 * Returns a builder lambda that writes a provider's sync key, name, lowercased source kind and
 * endpoint as JSON fields.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * The username and password fields are added only when non-null and non-blank; otherwise they are
 * left out.
 */
internal fun DataRepository.providerPayloadFields(provider: ProviderEntity): JsonObjectBuilder.() -> Unit = {
    put("provider_key", providerSyncKey(provider))
    put("name", provider.name)
    put("source_kind", provider.sourceKind.lowercase())
    put("endpoint", provider.endpoint)
    provider.username?.takeIf { it.isNotBlank() }?.let { put("username_hint", it) }
    passwordFor(provider)?.takeIf { it.isNotBlank() }?.let { put("password", it) }
}
