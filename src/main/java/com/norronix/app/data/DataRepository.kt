package com.norronix.app.data

import android.util.Log
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.domain.CrossPlatformParityPolicy
import com.norronix.app.models.StalkerDeviceCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import java.util.UUID
import kotlin.io.use

/**
 * Pulls this device's cloud provider list, inserts providers not yet stored locally, then pushes
 * the merged list back. Returns the number newly inserted, or 0 on any failure.
 */
internal suspend fun DataRepository.pullMergeAndPushProviders(deviceID: String): Int {
    return withContext(Dispatchers.IO) {
        try {
            val json = Json { ignoreUnknownKeys = true }
            val request = Request.Builder()
                .url("https://www.streamapp.example/api/v1/sync/providers/$deviceID")
                .get()
                .build()
            val body = httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("AppSync", "Provider pull failed code=${response.code}; cloud list was not replaced")
                    // Returning here also skips the push, so a failed pull never overwrites the
                    // cloud list.
                    return@withContext 0
                }
                response.body?.string()
            }
            // A missing body skips the merge but still reaches the push.
            val payload = body?.let { json.parseToJsonElement(it).jsonObject }

            var imported = 0
            if (payload != null) {
                val existing = dao.getAllProviders().first()
                // Mutable so providers inserted below are added too, and a duplicate later in the
                // same payload takes the matching branch instead of being inserted twice.
                val existingByLegacySyncKey = existing.associateBy { providerSyncKey(it) }.toMutableMap()
                val cloudProviders = payload["providers"]?.jsonArray ?: emptyList()

                for (element in cloudProviders) {
                    val provider = element.jsonObject
                    val rawType = provider["source_kind"]?.jsonPrimitive?.content ?: continue
                    // Lowercased so "XTREAM" and "xtream" pass the type check and yield the same
                    // sync key.
                    val type = rawType.lowercase()
                    val endpointUrl = provider["endpoint"]?.jsonPrimitive?.content?.trim().orEmpty()
                    if (!CrossPlatformParityPolicy.isCloudSyncableProviderEndpoint(endpointUrl)) continue
                    if (type !in setOf("xtream", "m3u", "xmltv", "stalker")) continue

                    val username = provider["username_hint"]?.jsonPrimitive?.contentOrNull
                    val password = provider["password"]?.jsonPrimitive?.contentOrNull
                    // Must be built the same way as providerSyncKey for local entities, or every
                    // cloud entry would look new.
                    val legacySyncKey = CrossPlatformParityPolicy.providerSyncKey(type, endpointUrl, username)
                    val matching = existingByLegacySyncKey[legacySyncKey]
                    if (matching != null) {
                        // A local provider already exists; only fill in credentials it is missing.
                        if (type == "stalker") {
                            // Stored credentials are never overwritten by cloud values.
                            val storedCredentials = credentialStore?.loadStalkerCredentials(matching.id)
                            if (storedCredentials == null) {
                                credentialStore?.saveStalkerCredentials(
                                    matching.id,
                                    StalkerDeviceCredentials(macAddress = username.orEmpty(), password = password),
                                )
                            }
                        } else {
                            val storedPassword = credentialStore?.load(matching.id)
                            if (storedPassword.isNullOrBlank()) {
                                if (!password.isNullOrBlank()) {
                                    credentialStore?.save(matching.id, password)
                                }
                            }
                        }
                        continue
                    }

                    val providerId = UUID.randomUUID().toString()
                    if (type == "stalker") {
                        credentialStore?.saveStalkerCredentials(
                            providerId,
                            StalkerDeviceCredentials(macAddress = username.orEmpty(), password = password),
                        )
                    } else {
                        credentialStore?.save(providerId, password)
                    }
                    val name = provider["name"]?.jsonPrimitive?.contentOrNull
                    val providerEntity = ProviderEntity(
                        id = providerId,
                        name = name?.takeIf { it.isNotBlank() } ?: type.uppercase(),
                        type = type,
                        url = endpointUrl,
                        username = username,
                        // The password is kept on the entity only when no credential store is available.
                        password = password?.takeIf { credentialStore == null },
                        macAddress = username,
                        createdAt = System.currentTimeMillis(),
                    )
                    dao.insertProvider(providerEntity)
                    // Keeps the map in step with the database for the rest of this loop.
                    existingByLegacySyncKey[legacySyncKey] = providerEntity
                    imported += 1
                }
            }

            pushProvidersToCloud(deviceID)
            imported
        } catch (e: Exception) {
            Log.e("AppSync", "Provider merge failed; preserving local providers", e)
            0
        }
    }
}
