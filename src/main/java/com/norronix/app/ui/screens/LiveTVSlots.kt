/*
 * Holds fixed composable slot content: a reconnect label, guide and fullscreen icons at 18dp, and
 * a header for lazy list content. Each is a val on an object, so one lambda instance serves every
 * use. The reconnect label matches the live player's one in text, colour and size, but it is a
 * separate lambda, so a change to one has to be repeated in the other.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These hold no state, so one shared instance of each can serve every caller.
 */
object LiveTVSlots {

    /**
     * This is text only, with no icon, and it needs a RowScope receiver to be invoked.
     */
    internal val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reconnect now",
            color = Color(0xFF00C6FF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This icon carries its own description, so it can stand alone in an icon-only control. Its
     * white tint and 18dp size match the fullscreen icon below.
     */
    internal val guideIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = "TV Guide",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * A null description makes this icon decorative, unlike the guide icon above, which is
     * announced as "TV Guide".
     */
    internal val fullscreenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Fullscreen,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * The LazyItemScope receiver means this can only run as a lazy list item. It draws a header in
     * half-opacity white.
     */
    internal val exploreCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "EXPLORE CATEGORIES",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}
