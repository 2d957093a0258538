/*
 * Builds the mobile home dashboard in Jetpack Compose: a header, a hero with a live-channel
 * feature card, a row of catalog count cards, a Continue Watching strip and a Live TV category
 * section. HomeDashboardView collects the view model's recent playback history as state and hands
 * the same list to the hero and to buildMobileContinueItems. buildMobileContinueItems matches each
 * history entry against the view model's movies, series or channels, and buildMobileHomeCategories
 * derives category entries from its groups and channels. The stat cards and the feature card
 * navigate by assigning viewModel.currentScreen, and the feature card first selects a channel.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.R
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.Channel

/**
 * Entry composable for the home screen; it holds no state of its own and reads everything from the
 * view model on each composition.
 */
@Composable
fun HomeDashboardView(viewModel: AkiViewModel) {
    // collectAsState subscribes this composable to the history flow, so a new history list
    // recomposes the screen and rebuilds the continue items.
    val recentHistory by viewModel.recentHistory.collectAsState()
    // These lists are plain vals, not remembered, so both builders run again on every
    // recomposition of this function and always reflect the view model's current catalog.
    val continueItems = buildMobileContinueItems(viewModel, recentHistory)
    val homeCategories = buildMobileHomeCategories(viewModel)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MobileGlobalHeader(viewModel = viewModel, title = "Home")

        // The header stays fixed above this list while the hero, stats, continue strip and
        // categories scroll beneath it; horizontal padding is applied here rather than in each
        // section.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 18.dp,
                end = 18.dp,
                bottom = 120.dp
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            item {
                MobileHomeHero(viewModel, recentHistory)
            }
            item {
                MobileHomeStatsRow(viewModel)
            }
            item {
                MobileContinueWatchingSection(
                    viewModel = viewModel,
                    items = continueItems
                )
            }
            // The category list comes from buildMobileHomeCategories, so it holds the All Channels
            // entry plus up to five groups that actually contain channels.
            item {
                MobileHomeCategorySection(
                    "Live TV Categories",
                    homeCategories,
                    2,
                    HomeCategorySelected(viewModel)
                )
            }
        }
    }
}

/**
 * Hero panel: a centred title block with catalog counts, followed by the live feature card, all
 * inside one rounded translucent container.
 */
@Composable
private fun MobileHomeHero(
    viewModel: AkiViewModel,
    recentHistory: List<PlaybackHistoryEntity>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "Live TV",
                fontSize = 24.sp,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "${viewModel.channels.size.coerceAtLeast(1000)}+ Channels. Endless Entertainment.",
                fontSize = 12.sp,
                color = Color.White.copy(alpha = 0.68f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            // listOfNotNull drops a part whose catalog list is empty, so with 0 movies and 40
            // series the line reads "40 Series", and with both 120 movies and 40 series it reads
            // "120 Movies • 40 Series".
            val stats = listOfNotNull(
                viewModel.movies.takeIf { it.isNotEmpty() }?.let { "${it.size} Movies" },
                viewModel.series.takeIf { it.isNotEmpty() }?.let { "${it.size} Series" }
            ).joinToString(" • ")
            // When both lists are empty the joined string is empty and the stats line is left out
            // entirely instead of drawing a blank Text.
            if (stats.isNotEmpty()) {
                Text(
                    text = stats,
                    fontSize = 11.sp,
                    color = Color.White.copy(alpha = 0.56f),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }

        MobileLiveFeatureCard(viewModel = viewModel, recentHistory = recentHistory)
    }
}

/**
 * Banner card that starts the most recently watched channel, or falls back to the channel list
 * screen when no channel can be found.
 */
@Composable
private fun MobileLiveFeatureCard(
    viewModel: AkiViewModel,
    recentHistory: List<PlaybackHistoryEntity>
) {
    // Only the first history entry with contentType "channel" counts, so movies and episodes
    // watched later do not change which channel is featured.
    val liveEntry = recentHistory.firstOrNull { it.contentType == "channel" }
    // Last watched channel, else a channel rebuilt from history, else the first available channel
    val channel = viewModel.channels.firstOrNull { it.id == liveEntry?.channelID }
        ?: liveEntry?.let {
            // This Channel is rebuilt only from the history record, so it carries no group and is
            // used when the catalog no longer lists that id.
            Channel(
                id = it.channelID,
                name = it.channelName,
                groupID = null,
                streamURL = it.streamURL,
                logoURL = it.thumbnailURL
            )
        }
        ?: viewModel.channels.firstOrNull()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(178.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .clickable {
                // A channel is null only when there is no channel entry in history and the view
                // model's channel list is empty; the tap then opens the Live screen instead of the
                // player.
                if (channel != null) {
                    // The channel is selected before the screen switches, so the player screen is
                    // entered with this channel already chosen.
                    viewModel.selectChannel(channel)
                    viewModel.currentScreen = AkiScreen.LivePlayer
                } else {
                    viewModel.currentScreen = AkiScreen.Live
                }
            }
    ) {
        Image(
            painter = painterResource(id = R.drawable.tv_banner),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // A transparent-to-black vertical gradient over the banner darkens its lower part where
        // the white channel name and labels sit.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.82f))
                    )
                )
        )
        Text(
            text = "LIVE",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(14.dp)
                .background(Color.Red.copy(alpha = 0.92f), RoundedCornerShape(7.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without any channel the card shows the generic "Live TV" label; long names are cut
            // to one line with an ellipsis.
            Text(
                text = channel?.name ?: "Live TV",
                fontSize = 14.sp,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "Tap to watch",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.66f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Now Playing",
                fontSize = 9.sp,
                color = Color(0xFF00C6FF),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Three equal-width count cards (each weight 1f) for channels, movies and series; each tap
 * navigates to the matching catalog screen.
 */
@Composable
private fun MobileHomeStatsRow(viewModel: AkiViewModel) {
    // The sync flag is collected here so the movie and series cards can show a spinner while the
    // catalog loads.
    val isSyncing by viewModel.isCatalogSyncing.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The channel card never receives isLoading, so it shows its count even while the catalog
        // is syncing, including 0.
        MobileHomeStatCard(
            title = "Channels",
            value = viewModel.channels.size,
            icon = Icons.Default.LiveTv,
            tint = Color(0xFF00C6FF),
            modifier = Modifier.weight(1f),
            onClick = { viewModel.currentScreen = AkiScreen.Live }
        )
        MobileHomeStatCard(
            title = "Movies",
            value = viewModel.movies.size,
            icon = Icons.Default.Movie,
            tint = Color(0xFF9B7BFF),
            modifier = Modifier.weight(1f),
            isLoading = isSyncing && viewModel.movies.isEmpty(),
            onClick = { viewModel.currentScreen = AkiScreen.Movies }
        )
        MobileHomeStatCard(
            title = "Series",
            value = viewModel.series.size,
            icon = Icons.Default.VideoLibrary,
            tint = Color(0xFF34EA7B),
            modifier = Modifier.weight(1f),
            isLoading = isSyncing && viewModel.series.isEmpty(),
            onClick = { viewModel.currentScreen = AkiScreen.Series }
        )
    }
}

/**
 * Fixed-height tappable card showing an icon, then either a count or a spinner, then a caption;
 * tint colours both the icon and the border.
 */
@Composable
private fun MobileHomeStatCard(
    title: String,
    value: Int,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .height(92.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, tint.copy(alpha = if (isLoading) 0.45f else 0.2f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.height(7.dp))
        // The spinner takes the place of the number, so a loading card never shows a misleading
        // zero.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = tint
            )
        } else {
            Text(
                text = value.toString(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.56f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Titled section that shows a hint line when there is nothing to resume, otherwise a horizontally
 * scrolling row of cards.
 */
@Composable
private fun MobileContinueWatchingSection(
    viewModel: AkiViewModel,
    items: List<MobileContinueItem>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Continue Watching",
            color = Color.White.copy(alpha = 0.74f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        if (items.isEmpty()) {
            Text(
                text = "Movies, episodes, and channels you watch will appear here.",
                color = Color.White.copy(alpha = 0.42f),
                fontSize = 11.sp
            )
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card gets its own click handler built from its item and the view model.
                items(items) { item ->
                    MobileContinueCard(item = item, onClick = ContinueItemClick(item, viewModel))
                }
            }
        }
    }
}

/**
 * Fixed-size 172 by 112 dp poster card with a bottom gradient and a centred title and status line.
 */
@Composable
private fun MobileContinueCard(
    item: MobileContinueItem,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(172.dp)
            .height(112.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
    ) {
        // The image is loaded asynchronously from posterURL with a crossfade, cropped to fill the
        // whole card.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(item.posterURL)
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.84f))
                    )
                )
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = item.title,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A non-null resumeSeconds shows a resume time, e.g. 3725 becomes "Resume 1:02:05"; a
            // null value shows "Live", which is what every channel item carries.
            Text(
                text = item.resumeSeconds?.let { "Resume ${formatResumePosition(it.toLong())}" } ?: "Live",
                color = Color(0xFF00C6FF),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Turns playback history into continue cards, keeping history order and pairing each entry with
 * the catalog object it refers to.
 */
private fun buildMobileContinueItems(
    viewModel: AkiViewModel,
    history: List<PlaybackHistoryEntity>
): List<MobileContinueItem> {
    // mapNotNull drops entries whose movie, series or channel is missing from the view model, and
    // take(12) runs afterwards, so up to 12 matched items are kept even when earlier entries fail
    // to match.
    return history.mapNotNull { entry ->
        when (entry.contentType) {
            "movie" -> viewModel.movies.firstOrNull { it.id == entry.channelID }?.let { movie ->
                MobileContinueItem(
                    id = entry.channelID,
                    title = entry.channelName.ifBlank { movie.name },
                    posterURL = entry.thumbnailURL ?: movie.posterURL,
                    resumeSeconds = entry.positionSeconds?.takeIf { it > 0 },
                    kind = MobileContinueKind.MovieItem(movie)
                )
            }
            "episode" -> viewModel.series.firstOrNull { it.id == entry.parentID }?.let { series ->
                MobileContinueItem(
                    id = entry.channelID,
                    title = entry.channelName.ifBlank { series.name },
                    posterURL = entry.thumbnailURL ?: series.coverURL,
                    resumeSeconds = entry.positionSeconds?.takeIf { it > 0 },
                    kind = MobileContinueKind.SeriesItem(series)
                )
            }
            else -> viewModel.channels.firstOrNull { it.id == entry.channelID }?.let { channel ->
                MobileContinueItem(
                    id = entry.channelID,
                    title = entry.channelName.ifBlank { channel.name },
                    posterURL = entry.thumbnailURL ?: channel.logoURL,
                    resumeSeconds = null,
                    kind = MobileContinueKind.ChannelItem(channel)
                )
            }
        }
    }.take(12)
}

/**
 * Produces the category list for the home screen; its internal visibility lets code elsewhere in
 * the module call it.
 */
internal fun buildMobileHomeCategories(viewModel: AkiViewModel): List<MobileHomeCategory> {
    // Groups without a single channel are filtered out before the limit, so the five kept are the
    // first five non-empty groups in the view model's order.
    val groups = viewModel.groups
        .filter { group -> viewModel.channels.any { it.groupID == group.id } }
        .take(5)

    // The fixed "all" entry with a null groupID always comes first, so the result holds between
    // one and six categories.
    return listOf(MobileHomeCategory("all", "All Channels", Icons.Default.LiveTv, null)) +
        groups.map { group ->
            MobileHomeCategory(
                id = group.id,
                title = group.name,
                icon = Icons.Default.Tv,
                groupID = group.id
            )
        }
}

/**
 * Formats a position in seconds as H:MM:SS when it reaches an hour, else M:SS; for example 3725
 * gives "1:02:05" and 125 gives "2:05".
 */
private fun formatResumePosition(seconds: Long): String {
    val hours = seconds / 3600
    // Taking the remainder by 3600 before dividing keeps minutes within 0–59 once hours are split
    // off.
    val minutes = (seconds % 3600) / 60
    val remainder = seconds % 60
    return if (hours > 0) {
        // %02d zero-pads minutes and seconds to two digits, while the leading field is not padded.
        String.format("%d:%02d:%02d", hours, minutes, remainder)
    } else {
        String.format("%d:%02d", minutes, remainder)
    }
}
