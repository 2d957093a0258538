/*
 * Compose header row for the mobile screens, plus the shared accent colours: an optional leading
 * control, a title column that takes the spare width, then search and caller actions on the right.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's accent (the cyan used across the screens) and a softer tint of it. */
val AkiAccent = Color(0xFF00C6FF)
/**
 * The accent at 70% opacity.
 */
val AkiAccentSoft = AkiAccent.copy(alpha = 0.7f)

/**
 * Top bar of the mobile screens. A null title shows the brand "NorroNix". leadingContent replaces
 * the back arrow; the back arrow and the search button appear only when their callbacks are set.
 * The window draws under the status bar, so the bar pads itself below it.
 */
@Composable
fun AkiMobileAppHeader(
    title: String?,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onSearchClick: (() -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Children sit 8dp apart; the row pads 16dp at the sides after clearing the status bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // leadingContent wins over onBack: when both are given, no back arrow is drawn.
        if (leadingContent != null) {
            leadingContent()
        } else if (onBack != null) {
            AkiMobileHeaderIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                onClick = onBack
            )
        }
        // Drawn even without a leading control, so the title then starts 16 + 4 + 8 = 28dp from
        // the edge.
        Spacer(Modifier.width(4.dp))
        // Weight 1 gives the column all width left after the fixed items, so long titles ellipsize
        // instead of pushing the buttons off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title ?: "NorroNix",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Dimmed to 55% white at 12sp under the 22sp title.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Search comes before the caller's actions, so it sits to their left.
        if (onSearchClick != null) {
            AkiMobileHeaderIconButton(
                icon = Icons.Default.Search,
                contentDescription = "Search",
                onClick = onSearchClick
            )
        }
        // actions run in RowScope, so callers can use weight or alignment inside the bar.
        actions()
    }
}
