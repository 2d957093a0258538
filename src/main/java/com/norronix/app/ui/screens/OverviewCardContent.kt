/*
 * Lazy-list item content for the sources overview card, fed the provider list's size plus
 * connected and issue counts fixed at construction.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.norronix.app.data.entities.ProviderEntity

internal class OverviewCardContent(
    private val connectedCount: Int,
    private val issueCount: Int,
    private val providers: State<List<ProviderEntity>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading providers.value during composition makes this item recompose when the list state
        // changes.
        SourcesOverviewCard(providers.value.size, connectedCount, issueCount)
    }
}
