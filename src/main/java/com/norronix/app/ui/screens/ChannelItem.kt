/*
 * Renders one list entry: the channel at the given index as a row, followed by a faint divider.
 * The row's play action selects that channel in the view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

@Composable
private fun ChannelItem(
    itemScope: LazyItemScope,
    index: Int,
    items: List<Channel>,
    viewModel: AkiViewModel,
    horizontalScrollState: ScrollState
) {
    // Index must lie within items, or this lookup throws.
    val channel = items[index]
    ChannelRow(
        channel = channel,
        viewModel = viewModel,
        horizontalScrollState = horizontalScrollState,
        onPlay = SelectChannelAction(viewModel, channel)
    )
    Divider(
        thickness = 0.5.dp,
        color = Color.White.copy(alpha = 0.05f)
    )
}
