/*
 * Turns provider setups and catalog items into stable identity strings, and parses content
 * identities back into their parts. provider builds a SHA-256 digest of the lowercased kind, a
 * canonical endpoint and, for xtream and stalker only, the account name. content joins a provider
 * identity, a kind and the raw ID in URL-safe Base64 with "|". parse reverses that and returns
 * null on any failure.
 */
package com.norronix.app.models

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64

// Builds and parses provider and content identities for the cloud catalog.
object CloudContentIdentity {
    data class Content(
        val provider: String,
        val kind: String,
        val rawID: String
    )

    fun provider(kind: String, endpoint: String, username: String?): String {
        val normalizedKind = kind.trim().lowercase()
        /**
         * For xtream the username keeps its case and for stalker it is lowercased. For other kinds
         * no account is used, so every user of one endpoint shares one identity.
         */
        val accountIdentity = if (normalizedKind in listOf("xtream", "stalker")) {
            if (normalizedKind == "stalker") username.orEmpty().trim().lowercase()
            else username.orEmpty().trim()
        } else {
            ""
        }
        return digest("$normalizedKind|${endpoint(endpoint, normalizedKind)}|$accountIdentity")
    }

    /**
     * Encoding the raw ID keeps a "|" inside it from adding separators: "a|b" becomes "YXxi".
     */
    fun content(provider: String, kind: String, rawID: String): String =
        "$provider|$kind|${Base64.getUrlEncoder().withoutPadding().encodeToString(rawID.toByteArray())}"

    /**
     * runCatching turns any failed require or decoding error into null rather than an exception.
     */
    fun parse(value: String): Content? = runCatching {
        val parts = value.split(*charArrayOf())
        require(parts.size == 4 && parts[0] == "")
        require(Regex("").matches(parts[1]) && parts[2] in listOf("movie", "series", "episode", "channel"))
        // Strict decoding: malformed UTF-8 makes the identity invalid
        val rawID = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(Base64.getUrlDecoder().decode(parts[3])))
            .toString()
        // An empty raw ID is rejected even when it decodes cleanly.
        require(rawID.isNotEmpty())
        Content(parts[1], parts[2], rawID)
    }.getOrNull()

    fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "".format(it) }

    fun endpoint(value: String, kind: String): String {
        val trimmed = value.trim()
        return runCatching {
            // An address without a scheme is treated as http.
            val url = URI(if (trimmed.contains("://")) trimmed else "http://$trimmed")
            var path = (url.rawPath ?: "").trimEnd(*charArrayOf())
            // Removing the API script path makes player and portal URLs of one server give the
            // same endpoint.
            if (kind == "xtream") path = path.removeSuffix("/player_api.php")
            if (kind == "stalker") path = path.removeSuffix("").removeSuffix("/portal.php").removeSuffix("/server/load.php")
            // The query is kept only for kinds other than xtream and stalker.
            val query = if (kind in listOf("xtream", "stalker")) "" else url.rawQuery?.let { "?$it" }.orEmpty()
            val port = if (
                url.port == -1 ||
                (url.scheme.equals("http", true) && url.port == 80) ||
                (url.scheme.equals("https", true) && url.port == 443)
            ) {
                ""
            } else {
                ":${url.port}"
            }
            "${url.scheme.lowercase()}://${if (url.rawAuthority.contains('@')) url.rawAuthority.substringBefore('@') + "@" else ""}${url.host.lowercase()}$port$path$query"
        }.getOrElse { trimmed.trimEnd(*charArrayOf()) }
    }
}
