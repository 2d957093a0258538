/*
 * Checks an Xtream-style provider's player_api.php endpoint for reachability and login, and loads
 * its live categories and streams into a CatalogSnapshot. Both public methods build request URLs
 * with buildAPIURL, fetch raw bytes through the injected HTTPClient and decode them with
 * XtreamResponseDecoder. fetchCatalog makes three requests in order: auth first, then categories,
 * then streams. Each stream becomes a Channel with its own playback URL and an id scoped by a hash
 * of the base URL and username. No state is kept between calls apart from the client.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.ProviderReachability
import com.norronix.app.models.ProviderSource
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class XtreamCatalogService(private val httpClient: HTTPClient = HTTPClient()) {

    data class ProbeResult(
        val reachability: ProviderReachability,
        val latencyMillis: Long,
        val authStatus: XtreamAuthStatus?,
        val errorMessage: String? = null
    )

    /**
     * Errors are returned rather than thrown: any Exception, including a decode failure after a
     * good fetch, gives UNREACHABLE with the time elapsed so far. REACHABLE says nothing about
     * login, which is carried in authStatus.
     */
    suspend fun probeConnection(source: ProviderSource.Xtream): ProbeResult {
        val pingUrl = buildAPIURL(source.baseURL, source.username, source.password)
        val start = System.currentTimeMillis()
        return try {
            val bytes = httpClient.data(pingUrl)
            val end = System.currentTimeMillis()
            val status = XtreamResponseDecoder.decodeAuthStatus(bytes)
            ProbeResult(ProviderReachability.REACHABLE, end - start, status)
        } catch (e: Exception) {
            val end = System.currentTimeMillis()
            // The username and password are masked in the error text before it is stored.
            val safeMsg = e.message?.replace(source.username, "***")?.replace(source.password, "***") ?: "Unknown error"
            ProbeResult(ProviderReachability.UNREACHABLE, end - start, null, safeMsg)
        }
    }

    suspend fun fetchCatalog(source: ProviderSource.Xtream): CatalogSnapshot {
        val authUrl = buildAPIURL(source.baseURL, source.username, source.password)
        val authBytes = httpClient.data(authUrl)
        val authStatus = XtreamResponseDecoder.decodeAuthStatus(authBytes)
        // A rejected login stops the method before the catalog requests are made. Network and
        // decode exceptions reach the caller.
        if (!authStatus.isAuthorized) throw Exception("Invalid credentials")

        val categoriesUrl = buildAPIURL(source.baseURL, source.username, source.password, "get_live_categories")
        val streamsUrl = buildAPIURL(source.baseURL, source.username, source.password, "get_live_streams")

        val categoriesBytes = httpClient.data(categoriesUrl)
        val streamsBytes = httpClient.data(streamsUrl)

        val categoriesArr = XtreamResponseDecoder.decodeJSONArray(categoriesBytes)
        val streamsArr = XtreamResponseDecoder.decodeJSONArray(streamsBytes)

        val accountNamespace = accountNamespace(source.baseURL, source.username)

        // Categories without an id or a name are dropped.
        val groups = categoriesArr.mapNotNull {
            val id = XtreamResponseDecoder.parseStringLike(it["category_id"]) ?: return@mapNotNull null
            val name = XtreamResponseDecoder.parseStringLike(it["category_name"]) ?: return@mapNotNull null
            ChannelGroup(id, name)
        }

        // Streams without stream_id are skipped. A missing name becomes "Channel 42" for id 42,
        // and a missing extension defaults to m3u8. categoryId may be null and is not checked
        // against groups.
        val channels = streamsArr.mapNotNull {
            val streamId = XtreamResponseDecoder.parseStringLike(it["stream_id"]) ?: return@mapNotNull null
            val name = XtreamResponseDecoder.parseStringLike(it["name"]) ?: "Channel $streamId"
            val categoryId = XtreamResponseDecoder.parseStringLike(it["category_id"])
            val poster = XtreamResponseDecoder.parseStringLike(it["stream_icon"])
            val epgId = XtreamResponseDecoder.parseStringLike(it["epg_channel_id"])
            val ext = XtreamResponseDecoder.parseStringLike(it["container_extension"]) ?: "m3u8"
            val streamUrl = buildLiveStreamURL(source.baseURL, source.username, source.password, streamId, ext)
            
            Channel(
                id = "xtream-$accountNamespace-$streamId",
                name = name,
                groupID = categoryId,
                streamURL = streamUrl,
                logoURL = poster,
                tvgID = epgId
            )
        }

        return CatalogSnapshot(groups, channels)
    }

    private fun buildAPIURL(baseURL: String, user: String, pass: String, action: String? = null): String {
        val normalizedBase = baseURL.trim().let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "http://$it"
        }
        val builder = normalizedBase.toHttpUrlOrNull()?.newBuilder() ?: return normalizedBase
        
        builder.encodedPath("/player_api.php")
        builder.encodedQuery(null) // Clear query
        builder.addQueryParameter("username", user)
        builder.addQueryParameter("password", pass)
        if (action != null) {
            builder.addQueryParameter("action", action)
        }
        return builder.build().toString()
    }

    private fun buildLiveStreamURL(baseURL: String, user: String, pass: String, streamID: String, ext: String): String {
        val normalizedBase = baseURL.trim().let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "http://$it"
        }
        val builder = normalizedBase.toHttpUrlOrNull()?.newBuilder() ?: return normalizedBase
        
        builder.encodedPath("/") // Clear existing path
        builder.addPathSegment("live")
        builder.addPathSegment(user)
        builder.addPathSegment(pass)
        builder.addPathSegment("$streamID.$ext")
        return builder.build().toString()
    }

    /**
     * The base URL is lowercased but not trimmed, and the username is lowercased and trimmed. Only
     * the first 12 hex characters of the SHA-256 digest are kept.
     */
    private fun accountNamespace(baseURL: String, username: String): String {
        val payload = "${baseURL.lowercase()}|${username.lowercase().trim()}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(payload.toByteArray())
        return "acct-" + hash.joinToString("") { "%02x".format(it) }.take(12)
    }
}
