/*
 * Labels only REACHABLE as "Reachable"; any other ProviderReachability value falls through the
 * takeIf and elvis to "Unreachable".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderReachability

internal object ConnectionReachabilityLabel : (ProviderReachability) -> String {
    override fun invoke(it: ProviderReachability) = it.takeIf { reachability -> 
        reachability == ProviderReachability.REACHABLE 
    }?.let { "Reachable" } ?: "Unreachable"
}
