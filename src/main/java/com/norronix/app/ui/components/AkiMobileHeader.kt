/*
 * Builds a mobile header that hands its layout to AkiMobileAppHeader and puts a menu button with a
 * dropdown in the leading slot. One remembered expanded flag links the two: the button sets it
 * true, and dismissing the menu or choosing any of its three entries sets it false before the
 * matching optional callback, if present, is invoked. Title, subtitle and the search callback pass
 * straight through, apart from the title rewrite noted below.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * All callbacks are nullable; when a callback is null, its menu entry only closes the menu.
 */
@Composable
fun AkiMobileHeader(
    title: String? = "NorroNix",
    subtitle: String? = null,
    onSettingsClick: (() -> Unit)? = null,
    onSourcesClick: (() -> Unit)? = null,
    onSearchClick: (() -> Unit)? = null
) {
    // The flag is remembered across recompositions, so the menu stays open while the header
    // redraws; it starts closed.
    var expanded by remember { mutableStateOf(false) }

    // An explicit "NorroNix" title is also sent as null, the same as a null title.
    AkiMobileAppHeader(
        // The default title is passed on as null
        title = if (title != "NorroNix") title else null,
        subtitle = subtitle,
        onSearchClick = onSearchClick,
        leadingContent = {
            Box(contentAlignment = Alignment.TopStart) {
                AkiMobileHeaderIconButton(
                    icon = Icons.Default.Menu,
                    contentDescription = "Menu",
                    onClick = { expanded = true }
                )
                
                // The menu sits in the same Box as the button so it anchors there;
                // onDismissRequest covers taps outside the menu and back presses, closing it
                // without any callback.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.background(Color(0xFF1C1C1E))
                ) {
                    DropdownMenuItem(
                        text = { Text("Sources", color = Color.White) },
                        onClick = {
                            expanded = false
                            onSourcesClick?.invoke()
                        },
                        leadingIcon = { Icon(Icons.Default.Cloud, contentDescription = null, tint = AkiAccent) }
                    )
                    // This entry closes the menu and invokes onSourcesClick, the same callback as
                    // the Sources entry.
                    DropdownMenuItem(
                        text = { Text("Indexers", color = Color.White) },
                        onClick = {
                            expanded = false
                            onSourcesClick?.invoke()
                        },
                        leadingIcon = { Icon(Icons.Default.Layers, contentDescription = null, tint = AkiAccentSoft) }
                    )
                    // This is the only entry wired to onSettingsClick.
                    DropdownMenuItem(
                        text = { Text("Settings", color = Color.White) },
                        onClick = {
                            expanded = false
                            onSettingsClick?.invoke()
                        },
                        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null, tint = Color(0xFF94A3B8)) }
                    )
                }
            }
        }
    )
}
