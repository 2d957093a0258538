/*
 * Turns a per-item key function into an index-based key lookup; for example, index 2 yields the
 * key of the third item.
 */
package com.norronix.app.ui.components

import com.norronix.app.ProviderConnectionStatus

internal class ItemsKeyLookup(
    private val key: (ProviderConnectionStatus) -> Any,
    private val items: List<ProviderConnectionStatus>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
