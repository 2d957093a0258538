/*
 * Summarizes stream health from its two counts, so 8 playable and 2 failed give "8 playable, 2
 * failed".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderStreamHealth

internal object TechnicalCardStreamLabel : (ProviderStreamHealth) -> String {
    override fun invoke(it: ProviderStreamHealth) = "${it.playableCount} playable, ${it.failedCount} failed"
}
