/*
 * Defines the settings sections in a fixed order, each with the title, subtitle and Material icon
 * shown for it.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each entry's ordinal follows its declaration order, so reordering entries changes any ordering
 * based on entries or ordinal.
 */
enum class SettingsPanel(val title: String, val subtitle: String, val icon: ImageVector) {
    ProviderSources("Sources & Providers", "Xtream, playlists, XMLTV, and Stalker portals", Icons.Default.Dns),
    EPG("EPG & Guide", "Auto-update cadence and manual guide refresh", Icons.Default.CalendarToday),
    Network("Playback & Network", "Fallback player, reachability, proxy, and headers", Icons.Default.Tune),
    App("App Settings", "Application information and startup behavior", Icons.Default.Settings)
}
