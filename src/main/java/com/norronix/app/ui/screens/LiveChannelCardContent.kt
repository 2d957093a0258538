/*
 * Builds the body of a channel card as a lambda: the selection flag and channel are fixed when it
 * is created, and the focus state arrives on each call. A card that is selected or focused gets a
 * blue fill and a white border; any other card gets a faint translucent white fill with a
 * transparent border. The card then shows the channel logo, loaded through Coil, or the bold
 * channel name when there is no logo.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.models.Channel

/** Card body shown inside the focus wrapper: the channel logo, or its name when there is no logo. */
internal fun LiveChannelCardContent(
    isSelected: Boolean,
    channel: Channel,
): @Composable BoxScope.(Boolean) -> Unit = { isFocused ->
    val bg = if (isSelected || isFocused) Color(0xFF007AFF) else Color.White.copy(alpha = 0.1f)
    val border = if (isSelected || isFocused) Color.White else Color.Transparent

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Both null and empty logo URLs fall through to the text label, so an empty string never
        // reaches the image loader.
        if (!channel.logoURL.isNullOrEmpty()) {
            // Fit scaling keeps the whole logo visible inside the 8 dp padding, and the channel
            // name serves as its content description.
            AsyncImage(
                model = channel.logoURL,
                contentDescription = channel.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.padding(8.dp),
            )
        } else {
            // The white text shows on both the blue and the translucent backgrounds.
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
