/*
 * Draws a bottom tab bar with six fixed destinations; the caller owns which tab is selected and
 * gets a callback on each click, while each tab keeps its own local focus flag. Focus and
 * selection both switch a tab to the accent color, and focus also enlarges it. Selected tabs show
 * the screen's own icon; all others take the outlined icon from getOutlinedIcon.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiScreen

@Composable
fun ModernFloatingTabBar(selectedTab: AkiScreen, onTabSelected: (AkiScreen) -> Unit) {
    // height(70.dp) comes after navigationBarsPadding, so the 70dp is measured inside the inset:
    // the bar grows by the inset height, and the later background fills only the 70dp strip.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(70.dp)
            .background(Color.Black.copy(alpha = 0.8f)) 
    ) {
        // A hairline along the top edge that separates the bar from the content above it.
        Divider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 0.5.dp,
            color = Color.White.copy(alpha = 0.12f)
        )
        
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only these six screens become tabs; other AkiScreen values can still reach
            // getOutlinedIcon but never get a tab here.
            val screens = listOf(
                AkiScreen.Landing,
                AkiScreen.Live,
                AkiScreen.Movies,
                AkiScreen.Series,
                AkiScreen.Favorites,
                AkiScreen.Account
            )

            screens.forEach { screen ->
                val isSelected = selectedTab == screen
                // remember inside forEach is keyed by call position, so each tab keeps its own
                // focus flag as long as the list order stays fixed.
                val isFocused = remember { mutableStateOf(false) }
                val interactionSource = remember { MutableInteractionSource() }

                // weight(1f) on every tab gives each one sixth of the width, which leaves nothing
                // for SpaceEvenly to spread. onFocusChanged sits before focusable so that it
                // observes this tab's own focus. indication = null removes the click ripple,
                // leaving scale and color as the only feedback.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        // Enlarge the tab while it holds focus
                        .graphicsLayer {
                            // The scale applies in the graphics layer, so it does not change
                            // layout and neighbors stay put; for example, a focused 24dp icon
                            // draws at 28.8dp.
                            val scale = if (isFocused.value) 1.2f else 1.0f
                            scaleX = scale
                            scaleY = scale
                        }
                        .onFocusChanged { isFocused.value = it.isFocused }
                        .focusable()
                        .clickable(interactionSource = interactionSource, indication = null) { onTabSelected(screen) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The tint and the text color below use the same focused-or-selected test, so
                    // the icon and its label always change together.
                    Icon(
                        imageVector = if (isSelected) screen.icon else getOutlinedIcon(screen),
                        contentDescription = screen.title,
                        modifier = Modifier.size(24.dp),
                        tint = if (isFocused.value || isSelected) Color(0xFF007AFF) else Color.White.copy(alpha = 0.4f)
                    )
                    // A 4dp gap keeps the label clear of the icon.
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = screen.title,
                        color = if (isFocused.value || isSelected) Color(0xFF007AFF) else Color.White.copy(alpha = 0.4f),
                        fontSize = 10.sp,
                        fontWeight = if (isFocused.value || isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Returns an outlined icon for any screen, including screens that have no tab, and some screens
 * share an icon: Movies, VODPlayer and MovieDetail all use PlayArrow.
 */
fun getOutlinedIcon(screen: AkiScreen): ImageVector {
    // The when has no else branch, so as an expression it must cover every AkiScreen value, and a
    // new value will not compile until it gets a branch here.
    return when (screen) {
        AkiScreen.Landing -> Icons.Outlined.Home
        AkiScreen.Live -> Icons.Outlined.Tv
        AkiScreen.Movies -> Icons.Outlined.PlayArrow
        AkiScreen.Series -> Icons.Outlined.List
        AkiScreen.Search -> Icons.Outlined.Search
        AkiScreen.Favorites -> Icons.Outlined.FavoriteBorder
        AkiScreen.Account -> Icons.Outlined.Person
        AkiScreen.VODPlayer -> Icons.Outlined.PlayArrow
        AkiScreen.LivePlayer -> Icons.Outlined.Tv
        AkiScreen.Settings -> Icons.Outlined.Settings
        AkiScreen.Sources -> Icons.Outlined.Dns
        AkiScreen.LiveChannelGroup -> Icons.Outlined.Tv
        AkiScreen.MovieDetail -> Icons.Outlined.PlayArrow
        AkiScreen.SeriesDetail -> Icons.Outlined.List
    }
}
