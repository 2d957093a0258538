/*
 * Fills a lazy column with one guide row per channel, and every row gets the same time window.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal class ChannelItems(
    private val channels: List<Channel>,
    private val viewModel: AkiViewModel,
    private val now: Long,
    private val windowEnd: Long,
    private val onDismiss: () -> Unit
) : Function1<LazyListScope, Unit> {
    
    override fun invoke(lazyColumn: LazyListScope) {
        // Channel ids are the row keys, so they must be unique, and every row has a null content
        // type.
        lazyColumn.items(channels.size, {channels[it].id}, {null}) { index ->
            AkiGuideChannelRow(channels[index], viewModel, now, windowEnd, onDismiss)
        }
    }
}
