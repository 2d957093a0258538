/*
 * Maps reachability to a label with an exhaustive when, so a new ProviderReachability constant
 * must get a branch before this compiles.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderReachability

internal object ProviderHeroReachabilityLabel : (ProviderReachability) -> String {
    override fun invoke(it: ProviderReachability) = when (it) {
        ProviderReachability.REACHABLE -> "Reachable"
        ProviderReachability.UNREACHABLE -> "Unreachable"
    }
}
