package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.ui.components.AkiTVFocusWrapper

/** Channel card in the live controls overlay, marked when it is the current channel. */
internal fun ChannelItemContent(
    items: List<Channel>,
    selectedChannel: Channel,
    viewModel: AkiViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = items[index]
    val isSelected = channel.id == selectedChannel.id
    AkiTVFocusWrapper(
        modifier = Modifier.size(100.dp, 60.dp),
        onClick = SelectChannelAction(viewModel, channel),
        shape = RoundedCornerShape(12.dp),
        content = LiveChannelCardContent(isSelected, channel),
    )
}
