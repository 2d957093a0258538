/*
 * Turns a provider's connection usage into one message, or null when nothing needs saying.
 * Sentences are added in a fixed order: limit status, linked devices, then one explanation of the
 * usage. A retry hint is added last when the limit is reached. isLimitError separately detects
 * limit errors from a provider's error text.
 */
package com.norronix.app.models

// Formats provider connection usage into a user-facing message.
// A normal single-device session produces no message.
data class ConnectionUsageMessage(
    val limitReached: Boolean,
    val active: Int?,
    val maximum: Int?,
    val devices: List<String>,
    val unknown: Int?,
    val currentDeviceActive: Boolean = false,
) {
    /**
     * failure only skips the early return. With the limit reached and only this device active, the
     * result is null unless failure is true.
     */
    fun message(failure: Boolean = false): String? {
        // Only this device's own session is active: nothing to report.
        if (!failure && currentDeviceActive && devices.isEmpty() && (unknown ?: 0) == 0) return null

        val parts = mutableListOf<String>()
        if (limitReached) {
            // Counts appear only when both are known and maximum is positive, for example "(3/3
            // connections in use)".
            parts += if (active != null && maximum != null && maximum > 0) {
                "Provider connection limit reached ($active/$maximum connections in use)."
            } else {
                "The provider reports that its connection limit has been reached."
            }
        }
        if (devices.isNotEmpty()) {
            parts += "Linked NorroNix devices using this provider: ${devices.joinToString(", ")}."
        }
        when {
            // when takes only the first matching branch, so unknown connections hide both
            // current-device and unidentified-device sentences.
            unknown != null && unknown > 0 ->
                parts += "$unknown connection(s) are used by an unknown device. This may be outside your linked NorroNix devices or an app that has not reported activity."
            limitReached && currentDeviceActive && devices.isEmpty() ->
                parts += "This device still has an active NorroNix session with this provider."
            limitReached && devices.isEmpty() ->
                parts += "NorroNix cannot identify which device is using the connection."
        }
        // Suggest an action only when the provider reported that the limit is full.
        if (limitReached) parts += "Stop any other playback using this provider, then choose Retry."
        // Without any sentences the result is null, not an empty string.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    companion object {
        /**
         * Matching is a case-insensitive substring test, so "Max Connections exceeded" counts as a
         * limit error.
         */
        fun isLimitError(message: String): Boolean {
            val lowercased = message.lowercase()
            return listOf(
                "connection limit",
                "too many connections",
                "maximum connections",
                "max connections",
                "already in use",
                "connections exceeded",
            ).any { lowercased.contains(it) }
        }
    }
}
