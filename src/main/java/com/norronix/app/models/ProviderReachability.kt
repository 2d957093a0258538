/*
 * Two-state result recording whether a provider could be reached.
 */
package com.norronix.app.models

enum class ProviderReachability {
    REACHABLE,
    UNREACHABLE,
}
