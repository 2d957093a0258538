/*
 * Renders connection usage from its two counts, so active 2 and maximum 5 give "2 of 5 active".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderConnectionUsage

internal object ConnectionUsageLabel : (ProviderConnectionUsage) -> String {
    override fun invoke(it: ProviderConnectionUsage) = "${it.active} of ${it.maximum} active"
}
