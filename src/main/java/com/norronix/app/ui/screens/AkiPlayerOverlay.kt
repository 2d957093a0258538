/*
 * Draws a modal side panel over the player, along with the option rows meant to go inside it.
 * AkiPlayerOverlay fills the screen with a 55% black scrim whose tap calls onDismiss. It then pins
 * a column of at most 380dp to the right edge, holding a title row with a close button above a
 * scrolling area for the caller's content. OverlayOptionItem tints and bolds itself when selected,
 * and it greys out and ignores taps when disabled. Both ways of dismissing call the same
 * onDismiss, and neither composable keeps any state of its own.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Side panel drawn over the player. A tap on the dimmed area beside it or on the close button
 * calls onDismiss.
 */
@Composable
fun AkiPlayerOverlay(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // indication = null means a tap on the scrim shows no ripple. The interaction source is
    // remembered so the same instance survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // Modifier order matters here. The background and the tap-swallowing clickable come before
        // the insets and padding, so the dark panel and its dead zone cover the whole column. Only
        // the content is kept clear of system bars and indented 20dp.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .widthIn(max = 380.dp)
                .background(Color(0xFF141414))
                // Swallows taps so a tap inside the panel does not dismiss it.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(20.dp)
        ) {
            // weight(1f) lets the title take all width left after the close button, so a long
            // title cannot push the button out of the panel.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
            // Only this inner column scrolls, so the title row stays put. The padding comes after
            // verticalScroll, which puts the 12dp top gap inside the scrolled content, so it
            // scrolls away with it.
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
                content()
            }
        }
    }
}

/** One choice in a player overlay list; the selected one carries a check mark. */
@Composable
fun OverlayOptionItem(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the selected tint and the ripple follow
    // the 10dp rounded corners. With enabled = false, clickable ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFF00C6FF).copy(alpha = 0.12f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Disabled labels fade from 0.9 to 0.35 alpha. weight(1f) lets the label fill the row and
        // pushes the check mark to the end.
        Text(
            text = label,
            color = Color.White.copy(alpha = if (enabled) 0.9f else 0.35f),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        if (selected) {
            Icon(Icons.Default.Check, contentDescription = null, tint = Color(0xFF00C6FF), modifier = Modifier.size(18.dp))
        }
    }
}
