package com.norronix.app.data

import android.util.Log
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.ChannelGroup
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService
import com.norronix.app.networking.XtreamResponseDecoder
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Returns null on any failure, and the cache and refresh time are then left as they were; only a
 * complete snapshot reaches the save below.
 */
internal suspend fun DataRepository.refreshProvider(
    provider: ProviderEntity
): CatalogSnapshot? = try {
    // Matching is case-insensitive; unknown kinds fall to null.
    val snapshot = when (provider.sourceKind.lowercase()) {
        "xtream" -> {
            var baseUrl = provider.endpoint.trim()
            if (!baseUrl.startsWith("http")) baseUrl = "http://$baseUrl"
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.removeSuffix("/")

            val password = passwordFor(provider).orEmpty()
            val loginUrl = buildXtreamApiUrl(provider)
                ?: throw IOException("Xtream credentials or endpoint are invalid")

            // Validate the account before requesting the catalogue endpoints;
            // a failed login stops the refresh.
            val loginSucceeded = try {
                httpClient.newCall(Request.Builder().url(loginUrl).build()).execute()
                    .use { response ->
                        response.isSuccessful &&
                            XtreamResponseDecoder.decodeAuthStatus(
                                response.body?.bytes() ?: ByteArray(0)
                            ).isAuthorized
                    }
            } catch (_: Exception) {
                // Network errors and unreadable replies count as a failed login.
                false
            }
            if (!loginSucceeded) {
                Log.w("AkiData", "Xtream Auth failed for ${provider.name}")
                throw IOException("Xtream authentication failed for ${provider.name}")
            }

            val liveCategoriesUrl =
                buildXtreamApiUrl(provider, "get_live_categories")!!
            val vodCategoriesUrl =
                buildXtreamApiUrl(provider, "get_vod_categories")!!
            val seriesCategoriesUrl =
                buildXtreamApiUrl(provider, "get_series_categories")!!
            val liveUrl = buildXtreamApiUrl(provider, "get_live_streams")!!
            val vodUrl = buildXtreamApiUrl(provider, "get_vod_streams")!!
            val seriesStreamsUrl = buildXtreamApiUrl(provider, "get_series")!!

            val allCategories = mutableListOf<ChannelGroup>()

            suspend fun addCategoryResponse(url: HttpUrl) {
                try {
                    httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (response.isSuccessful) {
                            allCategories += xtreamService.parseCategories(body, provider.id)
                        }
                    }
                } catch (_: Exception) {
                    // Fallback to empty on category errors; streams will still parse.
                }
            }

            addCategoryResponse(liveCategoriesUrl)
            addCategoryResponse(vodCategoriesUrl)
            addCategoryResponse(seriesCategoriesUrl)
            var liveRefreshSucceeded = false
            val channels = try {
                httpClient.newCall(Request.Builder().url(liveUrl).build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        liveRefreshSucceeded = true
                        xtreamService.parseChannels(
                            body,
                            baseUrl,
                            provider.username.orEmpty(),
                            password,
                            provider.id
                        )
                    } else {
                        emptyList()
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }

            var movieRefreshSucceeded = false
            val movies = try {
                httpClient.newCall(Request.Builder().url(vodUrl).build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        movieRefreshSucceeded = true
                        xtreamService.parseMovies(
                            body,
                            baseUrl,
                            provider.username.orEmpty(),
                            password,
                            provider.id
                        )
                    } else {
                        emptyList()
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }

            var seriesRefreshSucceeded = false
            val seriesList = try {
                httpClient.newCall(Request.Builder().url(seriesStreamsUrl).build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        seriesRefreshSucceeded = true
                        xtreamService.parseSeries(body, provider.id)
                    } else {
                        emptyList()
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }

            // Category failures are tolerated, but all three stream lists must succeed; throwing
            // here skips the cache save, so a partial refresh never overwrites a good catalogue.
            if (!liveRefreshSucceeded || !movieRefreshSucceeded || !seriesRefreshSucceeded) {
                Log.w(
                    "AkiData",
                    "Xtream catalogue refresh incomplete provider=${provider.id} " +
                        "live=$liveRefreshSucceeded movies=$movieRefreshSucceeded " +
                        "series=$seriesRefreshSucceeded; preserving prior cache"
                )
                throw IOException("One or more Xtream catalogue endpoints failed")
            }

            // EPG is refreshed only once every stream list has loaded; its result does not affect
            // the snapshot.
            refreshEPG(provider)

            // distinctBy keeps the first group per id, so live categories win over VOD or series
            // groups that share an id.
            CatalogSnapshot(
                categories = allCategories.distinctBy { it.id },
                channels = channels,
                movies = movies,
                series = seriesList
            )
        }

        "m3u" -> {
            // A configured saved/local file is a provider source, not a URL.
            val localSource = localSourceFile(provider.endpoint)
            if (localSource != null) {
                // A missing, unreadable or blank local file yields null, keeping the prior cache.
                val file = localSource.takeIf { it.isFile && it.canRead() }
                val body = file?.readText().orEmpty()
                if (body.isBlank()) {
                    null
                } else {
                    m3uService.parseCatalog(body, provider.id)
                }
            } else {
            httpClient.newCall(Request.Builder().url(provider.endpoint).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-success status or blank body also yields null rather than an empty
                    // catalogue.
                    null 
                } else {
                    val body = response.body?.string().orEmpty(); if (body.isBlank()) null else m3uService.parseCatalog(body, provider.id)
                }
            }
            }
        }

        "stalker" -> {
            // Without a credential store the refresh stops before any request and nothing is
            // cached.
            val store = credentialStore ?: return null
            // Reuse the existing connection pool while giving Stalker/Ministra its
            // own session-aware resolver for provider-owned hostnames.
            val stalkerClient = httpClient.newBuilder()
                .dns(SessionCachedDns())
                .build()
            StalkerPortalService(
                credentialStore = store,
                httpClient = stalkerClient
            ).fetchCatalog(
                providerId = provider.id,
                endpoint = provider.endpoint
            ) { partialSnapshot ->
                saveCatalogToCache(provider.id, partialSnapshot)
            }
        }
        "xmltv" -> {
            // XMLTV is a standalone EPG source, not a content catalogue.
            // Store its schedules and return an empty catalogue unless refreshing failed.
            if (refreshEPG(provider) >= 0) {
                CatalogSnapshot()
            } else {
                null
            }
        }

        else -> null
    } ?: return null

    // The cache is saved before the timestamp, so a failed save leaves the previous refresh time
    // in place.
    saveCatalogToCache(provider.id, snapshot)
    dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
    snapshot
} catch (e: Exception) {
    Log.e("AkiData", "Error refreshing provider", e)
    null
}
