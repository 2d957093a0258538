/*
 * Fills a lazy list with one row per provider alert; keys, content types and row content all read
 * the same alerts list by index.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope

import com.norronix.app.ProviderConnectionStatus

internal class AlertsLazyColumnContent(
    private val alerts: List<ProviderConnectionStatus>,
    private val onOpenProvider: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Built once per call and shared by every row; because count is alerts.size, each index it
        // receives is inside the list.
        val itemContent = ProviderStatusItemContent(
            items = alerts,
            onOpenProvider = onOpenProvider,
        )
        // Rows are keyed by provider ID.
        scope.items(
            count = alerts.size,
            key = ItemsKeyLookup(ProviderIdMapper(), alerts),
            contentType = ItemsContentTypeLookup(NullContentType(), alerts),
            itemContent = { index -> itemContent(this, index) },
        )
    }
}
