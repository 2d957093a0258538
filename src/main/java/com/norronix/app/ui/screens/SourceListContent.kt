/*
 * Fills a lazy list with the rows of the source screen in a fixed order: a header with the
 * connected and issue counts, a search bar, one card per filtered provider, and an add-source
 * section. The card callbacks write their provider into the shared editing or deleting state, or
 * pass it to the click callback. The enclosing screen holds those states and decides what they
 * show.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norronix.app.AkiViewModel
import com.norronix.app.ProviderConnectionStatus
import com.norronix.app.data.entities.ProviderEntity

internal class SourceListContent(
    private val filteredProviders: List<ProviderEntity>,
    private val connectedCount: Int,
    private val issueCount: Int,
    private val providers: State<List<ProviderEntity>>,
    private val searchQuery: MutableState<String>,
    private val healthByProvider: Map<String, ProviderConnectionStatus>,
    private val viewModel: AkiViewModel,
    private val onProviderClick: (ProviderEntity) -> Unit,
    private val editingProvider: MutableState<ProviderEntity?>,
    private val deletingProvider: MutableState<ProviderEntity?>,
    private val showAddSheet: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * The order of the calls below is the order of the rows on screen, so moving a call moves that
     * section in the list.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            SourceHeaderSection(
                connectedCount = connectedCount,
                issueCount = issueCount,
                providers = providers
            )
        }
        listScope.item {
            SearchBarSection(searchQuery = searchQuery)
        }
        // Provider ids are the item keys, so a card keeps its state when filtering reorders or
        // removes rows. Ids must be unique within filteredProviders, because a lazy list throws on
        // a duplicate key. isChecking is one screen-wide flag, so every card gets the same value.
        listScope.items(
            items = filteredProviders,
            key = { provider -> provider.id }
        ) { provider ->
            // connectionStatus is null for any provider that has no entry in healthByProvider.
            SourceCard(
                provider = provider,
                connectionStatus = healthByProvider[provider.id],
                isChecking = viewModel.isCheckingConnections,
                onClick = { onProviderClick(provider) },
                onEdit = { editingProvider.value = provider },
                onDelete = { deletingProvider.value = provider }
            )
        }
        // This section comes after the cards, so it stays last however many providers the filter
        // leaves.
        listScope.item {
            AddSourceSection(
                viewModel = viewModel,
                showAddSheet = showAddSheet
            )
        }
    }
}
