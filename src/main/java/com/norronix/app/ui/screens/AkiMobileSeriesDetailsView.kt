/*
 * Builds the details screen for one series as a LazyColumn under a fixed top bar layered in the
 * same Box. The list shows the cover, the title with favourite and watchlist controls, then
 * summary and cast, season chips, the episodes of the chosen season, and a strip of related
 * series. Seasons are read from the view model's seriesSeasons and sorted here. A local index
 * picks one season, and its sorted episodes become the rows. Favourite state arrives through a
 * collected flow, so a toggle round-trips through the view model before the heart changes.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Episode
import com.norronix.app.models.Series
import com.norronix.app.watchlist.WatchlistEntry
import com.norronix.app.watchlist.WatchlistEntryButton

@Composable
fun AkiMobileSeriesDetailsView(series: Series, model: AkiViewModel, onClose: () -> Unit) {
    // Passed on to the overflow menu content.
    val context = LocalContext.current
    // One holder is shared by the menu button action, the dismiss action and the menu content, so
    // any of them can open or close the menu.
    val showTopMenu = remember { mutableStateOf(false) }
    // openSeriesDetails loads the seasons from the provider into seriesSeasons; empty until then.
    val seasons = remember(model.seriesSeasons) { model.seriesSeasons.sortedWith(SeasonNumberComparator()) }
    // An index into the sorted seasons, not a season number. It is keyed on series.id, so opening
    // another series starts again at its first season.
    var selectedSeason by remember(series.id) { mutableIntStateOf(0) }
    // Collected as state, so a favourite change made anywhere recomposes the heart.
    val favoriteSeriesIDs by model.favoriteSeriesIDs.collectAsState()
    val isFavorite = series.id in favoriteSeriesIDs
    // Related series share this series' category and exclude the series itself. They keep
    // model.series order and are capped at 20. The list is recomputed only when model.series or
    // the id changes.
    val related = remember(model.series, series.id) {
        model.series.filter { it.categoryID == series.categoryID && it.id != series.id }.take(20)
    }
    // getOrNull gives null when seasons are still empty or the index is past the end. episodes
    // then becomes empty and no rows are shown.
    val season = seasons.getOrNull(selectedSeason)
    // The episode list is re-sorted on every composition from whichever season is selected.
    val episodes = season?.episodes.orEmpty().sortedWith(EpisodeNumberComparator())

    // The list is drawn first and the top bar after it, so the bar stays fixed over the scrolling
    // content.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The 48dp bottom padding lets the last row scroll clear of the screen edge.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp)) {
            item {
                // The cover is a fixed 380dp header, cropped to fill the width.
                Box(modifier = Modifier.fillMaxWidth().height(380.dp)) {
                    AsyncImage(
                        model = series.coverURL,
                        contentDescription = series.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // The gradient runs from dimmed at the top, behind the top bar, through clear,
                    // to solid black at the bottom. The bottom edge blends into the black page
                    // under the title.
                    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent, Color.Black))))
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(series.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                        // Sends the opposite of the current state. The heart flips only after
                        // favoriteSeriesIDs emits the new set.
                        IconButton(
                            onClick = { model.setSeriesFavorite(series.id, !isFavorite) },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape)
                        ) {
                            Icon(
                                if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
                                tint = if (isFavorite) Color(0xFFFF4D6D) else Color.White
                            )
                        }
                    }
                    // The watchlist entry is built once per series instead of on every
                    // recomposition.
                    WatchlistEntryButton(remember(series) { WatchlistEntry.from(series) })
                    // Summary and cast appear only when present and not blank.
                    series.summary?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Color.White.copy(alpha = 0.78f), fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    series.cast?.takeIf { it.isNotBlank() }?.let {
                        Text("Cast: $it", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                    }
                }
            }
            // The chip row is left out entirely until seasons exist.
            if (seasons.isNotEmpty()) {
                item {
                    // One chip per season, in season-number order.
                    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is labelled with the season's name, or "Season N" when the name
                        // is blank. A blank name with seasonNumber 2 shows "Season 2". Tapping
                        // stores the chip's position, which matches the sorted order used for
                        // episodes.
                        items(seasons.size) { index ->
                            val selected = index == selectedSeason
                            Text(
                                seasons[index].name.ifBlank { "Season ${seasons[index].seasonNumber}" },
                                color = if (selected) Color.Black else Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(if (selected) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.08f))
                                    .clickable { selectedSeason = index }
                                    .padding(horizontal = 14.dp, vertical = 8.dp)
                            )
                        }
                    }
                }
            }
            // Episodes are separate items of the outer list, so long seasons scroll with the page.
            items(episodes.size) { index ->
                // selectEpisode resumes from the saved position and opens the VOD player.
                SeriesEpisodeRow(episodes[index]) { model.selectEpisode(episodes[index]) }
            }
            // Left out when no other series shares the category.
            if (related.isNotEmpty()) {
                item {
                    Column(modifier = Modifier.padding(top = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("More Like This", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
                        // Built once per composition of this item and then called with the row's
                        // item scope and each index.
                        val itemContent = SeriesItemContent(related, model)
                        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(related.size) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }

        // Top bar over the cover: back, Cast and the overflow menu.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClose belongs to the caller. This screen does no navigation itself.
            IconButton(onClick = onClose, modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // A platform View hosted through AndroidView, sized to match the 48dp icon buttons
            // beside it.
            AndroidView(factory = SeriesCastButton, modifier = Modifier.size(48.dp))
            // The Box anchors the DropdownMenu to the overflow button's position.
            Box {
                // Opening and dismissing go through action objects that write the shared
                // showTopMenu holder.
                IconButton(onClick = OpenTopMenuAction(showTopMenu), modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Color.White)
                }
                DropdownMenu(expanded = showTopMenu.value, onDismissRequest = CloseTopMenuAction(showTopMenu)) {
                    // The menu content gets the series, the context and the same state holder as
                    // the button.
                    SeriesMenuContent(series, context, showTopMenu)(this)
                }
            }
        }
    }
}

/**
 * One tappable episode row. The whole row, not just the play icon, starts playback through onPlay.
 */
@Composable
private fun SeriesEpisodeRow(episode: Episode, onPlay: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .clickable(onClick = onPlay)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color(0xFF00C6FF))
        Column(modifier = Modifier.weight(1f)) {
            // Shows the episode number before the title, e.g. "3. Pilot", and truncates it to one
            // line.
            Text("${episode.episodeNumber}. ${episode.title}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Up to two lines of summary, only when one is present and not blank.
            episode.summary?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Runtime is shown in whole minutes by integer division: 2730 s shows "45m" and 59 s shows
        // "0m". It is omitted when null.
        episode.runtimeSeconds?.let {
            Text("${it / 60}m", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
    }
}

// A "more like this" tap opens that series' details in place of this one.
internal fun seriesClick(viewModel: AkiViewModel, series: Series): () -> Unit = { viewModel.openSeriesDetails(series) }
