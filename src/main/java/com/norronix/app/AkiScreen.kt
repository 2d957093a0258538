/*
 * Lists the app's navigable screens, each pairing a display title with a Material icon. The view
 * model's currentScreen holds one of these values, and ScaffoldContent switches on it to choose
 * the view.
 */
package com.norronix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

enum class AkiScreen(val title: String, val icon: ImageVector) {
    Landing("Home", Icons.Default.Home),
    Live("Live TV", Icons.Default.Tv),
    Movies("Movies", Icons.Default.PlayArrow),
    Series("Series", Icons.Default.List),
    Search("Search", Icons.Default.Search),
    Favorites("Favorites", Icons.Default.Favorite),
    Account("Account", Icons.Default.Person),
    /**
     * The two player entries are the screens on which ScaffoldContent hides the tab bar and drops
     * its padding.
     */
    VODPlayer("Player", Icons.Default.PlayArrow),
    LivePlayer("Live Player", Icons.Default.Tv),
    Settings("Settings", Icons.Default.Settings),
    Sources("Sources", Icons.Default.Dns),
    /**
     * LiveChannelGroup reuses the Live title and icon. ScaffoldContent has no branch for it,
     * MovieDetail or SeriesDetail, so those three render an empty column.
     */
    LiveChannelGroup("Live TV", Icons.Default.Tv),
    MovieDetail("Movie", Icons.Default.PlayArrow),
    SeriesDetail("Series", Icons.Default.List)
}
