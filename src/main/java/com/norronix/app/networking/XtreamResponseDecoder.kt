/*
 * Turns Xtream reply bytes into JSON trees with a lenient parser, then reads fields one by one,
 * turning every scalar into text first so numbers and quoted numbers decode alike.
 */
package com.norronix.app.networking

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Decodes the raw bytes of Xtream player_api.php replies. */
object XtreamResponseDecoder {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Strips surrounding whitespace and any byte order mark before parsing; malformed JSON still
     * throws.
     */
    private fun parse(data: ByteArray): JsonElement =
        json.parseToJsonElement(data.toString(Charsets.UTF_8).trim().replace("\uFEFF", ""))

    /**
     * Reads user_info: auth 1 (or "1") means authorized; exp_date is in epoch seconds. A reply
     * without user_info is unauthorized.
     */
    fun decodeAuthStatus(data: ByteArray): XtreamAuthStatus {
        // A reply that is not an object, or a user_info that is not an object, leaves every field
        // null, giving an unauthorized result with an empty status.
        val userInfo = (parse(data) as? JsonObject)?.get("user_info") as? JsonObject
        val status = parseStringLike(userInfo?.get("status")).orEmpty()
        // Counts that are absent or not whole numbers come out null; exp_date "1700000000" gives
        // 1700000000.
        return XtreamAuthStatus(
            isAuthorized = parseStringLike(userInfo?.get("auth")) == "1",
            status = status,
            expiryDateEpoch = parseStringLike(userInfo?.get("exp_date"))?.toLongOrNull(),
            maxConnections = parseStringLike(userInfo?.get("max_connections"))?.toIntOrNull(),
            activeConnections = parseStringLike(userInfo?.get("active_cons"))?.toIntOrNull()
        )
    }

    /** A top-level array gives its objects; anything else gives an empty list. */
    fun decodeJSONArray(data: ByteArray): List<JsonObject> =
        (parse(data) as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /** Strings and numbers as text; null, absent, objects and arrays give null. */
    fun parseStringLike(element: JsonElement?): String? =
        if (element is JsonPrimitive && element !is JsonNull) element.content else null
}
