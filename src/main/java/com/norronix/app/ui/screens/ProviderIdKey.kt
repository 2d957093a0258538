package com.norronix.app.ui.screens

import com.norronix.app.data.entities.ProviderEntity

// Stable lazy-list key for a provider row.
internal object ProviderIdKey : (ProviderEntity) -> Any {
    /**
     * Keys must be unique; a lazy list throws on duplicate provider ids.
     */
    override fun invoke(it: ProviderEntity): Any = it.id
}
