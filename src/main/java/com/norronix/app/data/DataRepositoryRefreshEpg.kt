package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import kotlinx.coroutines.flow.first

/**
 * Returns the number of programmes stored, 0 when there is nothing to store or the source kind is
 * unknown, and -1 on any failure.
 */
private suspend fun DataRepository.refreshEPG(provider: ProviderEntity): Int {
    return when (provider.sourceKind.lowercase()) {
        "xtream" -> {
            val apiUrl = buildXtreamApiUrl(provider, "get_simple_data_table")
                ?: return -1
            android.util.Log.d(
                "DataRepository",
                "Syncing Xtream EPG provider=${provider.id} host=${apiUrl.host} action=get_simple_data_table"
            )
            try {
                val request = okhttp3.Request.Builder()
                    .url(apiUrl)
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        android.util.Log.e("DataRepository", "EPG fetch failed with code ${response.code}")
                        // This returns from the whole function, and `use` still closes the
                        // response first.
                        return -1
                    }
                    val result = response.body?.string() ?: ""
                    val epgMap = xtreamService.parseSimpleDataTable(result, provider.id)
                    if (epgMap.isEmpty()) {
                        android.util.Log.w("DataRepository", "EPG data table was empty for ${provider.name}")
                        return 0
                    }
                    val entities = epgMap.flatMap { (_, programs) ->
                        programs.map { program ->
                            val generatedId = java.util.UUID.randomUUID().toString()
                            program.toEntity(provider.id, generatedId)
                        }
                    }
                    dao.insertEPGPrograms(entities)
                    android.util.Log.d("DataRepository", "Synced ${entities.size} EPG programs for ${provider.name}")
                    entities.size
                }
            } catch (e: Exception) {
                android.util.Log.e("DataRepository", "Error syncing EPG: ${e.message}")
                -1
            }
        }
        "xmltv" -> try {
            // `first()` takes the channels cached right now and does not wait for later updates.
            val channels = dao.getAllCachedChannels().first().map { channel ->
                Channel(
                    id = channel.id,
                    name = channel.name,
                    groupID = channel.groupID,
                    streamURL = channel.streamURL,
                    logoURL = channel.logoURL,
                    tvgID = channel.tvgID
                )
            }
            // Programmes are matched to cached channels, so with none cached the refresh is
            // skipped and reported as 0, not as a failure.
            if (channels.isEmpty()) {
                android.util.Log.w("DataRepository", "XMLTV refresh deferred: no catalog channels are cached")
                return 0
            }

            // A local file endpoint is read directly, and any other endpoint is trimmed and
            // fetched.
            val localSource = localSourceFile(provider.endpoint)
            val snapshot = if (localSource != null) {
                xmltvService.parseEPG(localSource.readBytes(), channels)
            } else {
                xmltvService.fetchEPG(provider.endpoint.trim(), channels)
            }
            val programs = snapshot.entriesByChannel.values.flatten()
            val entities = programs.map { program ->
                program.toEntity(provider.id)
            }
            dao.insertEPGPrograms(entities)
            // This runs after the insert, so a failed insert keeps the previous refresh time.
            dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
            android.util.Log.i(
                "DataRepository",
                "XMLTV synced programmes=${programs.size} mapped_channels=${snapshot.entriesByChannel.size}"
            )
            programs.size
        } catch (e: Exception) {
            android.util.Log.e("DataRepository", "XMLTV refresh failed: ${e.message}")
            -1
        }
        else -> 0
    }
}
