/*
 * Favourites screen that collects the three favourite-id flows as state and, for the chosen tab,
 * filters the view model's loaded channels, movies or series down to those ids. The result keeps
 * catalogue order, not the order in which the ids were added, and an id with no loaded item shows
 * nothing. Each tab shows a centred message when its filtered list is empty, and otherwise a list
 * of channel cards or a three-column grid.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.ChannelCard
import com.norronix.app.ui.components.MovieCard
import com.norronix.app.ui.components.SeriesGridCard

/**
 * Tab indexes 0, 1 and 2 line up with the branches of the when below, so reordering this list
 * changes which content each label opens.
 */
private val favoriteTabs = listOf("Channels", "Movies", "Series")

/**
 * Favourite channels, movies and series, one tab each. A channel plays in the live player and its
 * heart removes it from the favourites; movies and series open their details.
 */
@Composable
fun AkiMobileFavoritesView(viewModel: AkiViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Any change to these sets recomposes the screen, so the filters below always run against the
    // latest favourites.
    val favoriteChannelIDs by viewModel.favoriteChannelIDs.collectAsState()
    val favoriteMovieIDs by viewModel.favoriteMovieIDs.collectAsState()
    val favoriteSeriesIDs by viewModel.favoriteSeriesIDs.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        MobileGlobalHeader(viewModel = viewModel, title = "Favorites")

        TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp)),
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = Color.White,
            indicator = FavoritesTabRowSlots.noIndicator,
            divider = FavoritesTabRowSlots.noDivider
        ) {
            favoriteTabs.forEachIndexed { index, label ->
                val selected = selectedTab == index
                // Padding comes before clip and background, so the highlight is an inset pill
                // inside each tab rather than filling it edge to edge.
                Tab(
                    selected = selected,
                    onClick = { selectedTab = index },
                    modifier = Modifier
                        .padding(4.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) Color(0xFF00C6FF).copy(alpha = 0.2f) else Color.Transparent)
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = if (selected) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // The else branch takes index 2 and any other value.
        when (selectedTab) {
            // Channels tab: tapping a card selects the channel and then sets currentScreen to the
            // live player.
            0 -> {
                val channels = viewModel.channels.filter { it.id in favoriteChannelIDs }
                if (channels.isEmpty()) {
                    FavoritesEmptyMessage("Tap the heart on a channel in Live TV to keep it here.")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 120.dp)) {
                        // Every card here is a favourite, so isFavorite is fixed at true; tapping
                        // the heart removes the id, and the next favoriteChannelIDs value drops
                        // the card from this list.
                        items(channels) { channel ->
                            ChannelCard(
                                channel = channel,
                                isFavorite = true,
                                onToggleFavorite = { viewModel.setFavorite(channel.id, false) },
                                isSelected = viewModel.selectedChannel?.id == channel.id,
                                onClick = {
                                    viewModel.selectChannel(channel)
                                    viewModel.currentScreen = AkiScreen.LivePlayer
                                }
                            )
                        }
                    }
                }
            }
            1 -> {
                val movies = viewModel.movies.filter { it.id in favoriteMovieIDs }
                if (movies.isEmpty()) {
                    FavoritesEmptyMessage("Movies you add to your favorites appear here.")
                } else {
                    // Three fixed columns whatever the screen width; each card opens the movie's
                    // details through the view model.
                    LazyVerticalGrid(columns = GridCells.Fixed(3), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 120.dp), modifier = Modifier.fillMaxSize()) {
                        items(movies) { movie -> MovieCard(movie) { viewModel.openMovieDetails(it) } }
                    }
                }
            }
            else -> {
                val series = viewModel.series.filter { it.id in favoriteSeriesIDs }
                if (series.isEmpty()) {
                    FavoritesEmptyMessage("Series you add to your favorites appear here.")
                } else {
                    // Same grid as the movies tab, with series cards opening the series details.
                    LazyVerticalGrid(columns = GridCells.Fixed(3), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 120.dp), modifier = Modifier.fillMaxSize()) {
                        items(series) { item -> SeriesGridCard(item) { viewModel.openSeriesDetails(it) } }
                    }
                }
            }
        }
    }
}

/**
 * Shared by all three tabs for their empty state; the text is centred and dimmed.
 */
@Composable
private fun FavoritesEmptyMessage(text: String) {
    // The box fills whatever height is left under the tabs, so the message sits in the middle of
    // the empty area.
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
