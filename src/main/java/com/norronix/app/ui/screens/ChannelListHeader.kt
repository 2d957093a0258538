/*
 * Draws the heading above the channel list, naming the selected group in small, bold,
 * half-transparent, upper-case text.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel

internal class ChannelListHeader(
    private val viewModel: AkiViewModel,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Falls back to "Channels" when selectedGroupID is null or matches no group, so a selected
        // id missing from groups still shows CHANNELS.
        val groupName: String =
            this.viewModel.groups.find { it.id == this.viewModel.selectedGroupID }?.name ?: "Channels"
        // Upper-casing happens only at display time, so the group name itself is unchanged.
        Text(
            text = groupName.uppercase(),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}
