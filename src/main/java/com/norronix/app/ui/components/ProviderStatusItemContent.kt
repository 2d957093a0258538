/*
 * Composes one alert row: it looks up the alert by index, builds a remembered open action for it,
 * and hands both to ProviderStatusRow.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norronix.app.ProviderConnectionStatus

internal class ProviderStatusItemContent(
    private val items: List<ProviderConnectionStatus>,
    private val onOpenProvider: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        val alert = items[itemIndex]
        // Remembered per callback and alert, so the action is rebuilt only when either of them
        // changes between recompositions.
        val onOpenProviderAction =
            remember(onOpenProvider, alert) {
                OpenProviderAction(onOpenProvider, alert)
            }
        ProviderStatusRow(
            alert,
            onOpenProviderAction,
        )
    }
}
