/*
 * Describes one provider's reachability and connection usage, deriving fullness, issue state and a
 * display label.
 */
package com.norronix.app

data class ProviderConnectionStatus(
    val providerID: String,
    val providerName: String,
    val providerKind: String,
    val isReachable: Boolean,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val message: String = ""
) {
    /**
     * Full only when both counts are known and max is positive; 5 of 5 is full, 5 of 0 is not.
     */
    val isFull: Boolean
        get() = maxConnections?.let { max ->
            activeConnections?.let { active ->
                max > 0 && active >= max
            }
        } ?: false

    val hasIssue: Boolean
        get() = !isReachable || isFull

    val usageLabel: String
        get() = when {
            activeConnections != null && maxConnections != null -> "$activeConnections / $maxConnections used"
            message.isNotBlank() -> message
            isReachable -> "Reachable"
            else -> "Issue detected"
        }
}
