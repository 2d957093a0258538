/*
 * Picks an EPG label by precedence: full support wins over short support, and when neither flag is
 * set the text reports only that the probe completed.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderBackendCapability

internal object TechnicalCardEpgLabel : (ProviderBackendCapability) -> String {
    override fun invoke(it: ProviderBackendCapability) = when {
        it.fullEpgSupported -> "Full EPG supported"
        it.shortEpgSupported -> "Short EPG supported"
        else -> "EPG probe completed"
    }
}
