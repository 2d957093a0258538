/*
 * Live tab that keeps three local flags (guide open, picker open and player minimised) and reads
 * the player session's state and reconnect count to decide what shows. The lower area shows the
 * EPG grid when the guide flag is set, and otherwise the category picker or the channel list of
 * the selected group; picking a group closes the picker. The info bar and every ChannelRow share
 * currentProgramTitle. It converts each channel's second-based EPG times to milliseconds and
 * shifts them by the channel's offset before matching the clock.
 */
package com.norronix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.playback.PlaybackState

/**
 * Live tab: a bar that opens the category picker and the TV guide, the selected channel playing in
 * an embedded player, and the channel list of the selected category. The embedded player's
 * full-screen button opens the live player screen.
 */
@Composable
fun AkiMobileLiveTVView(viewModel: AkiViewModel) {
    // Kept as the holder rather than a delegated var because ShowEpgGuideAction is handed the
    // holder itself; everything here reads and writes it through value.
    val showingEPGGuide = remember { ShowingEpgGuideInit() }
    // Plain remember, so these flags reset whenever this screen leaves composition.
    var showingGroupPicker by remember { ShowingGroupPickerInit() }
    var isPlayerMinimized by remember { IsPlayerMinimizedInit() }
    // Collected as state, so a change in playback state or reconnect count recomposes the overlay
    // below.
    val playerState by viewModel.playerSession.state.collectAsState()
    val reconnectAttempt by viewModel.playerSession.reconnectAttempt.collectAsState()
    val selectedChannel = viewModel.selectedChannel

    // A null selectedGroupID means no filter, the same rule as the guide grid.
    val channels: List<Channel> =
        if (viewModel.selectedGroupID == null) viewModel.channels
        else viewModel.channels.filter { it.groupID == viewModel.selectedGroupID }
    val groups = viewModel.groups

    // Picking a category closes the picker so the channel list shows again.
    LaunchedEffect(viewModel.selectedGroupID) { showingGroupPicker = false }
    // Back closes the guide only while it is open; otherwise the handler is disabled and back goes
    // to whatever handles it next.
    BackHandler(enabled = showingEPGGuide.value) { showingEPGGuide.value = false }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        MobileGlobalHeader(viewModel = viewModel, title = "Live TV")

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.06f))
                    .clickable {
                        // Opening the bar clears the guide first, because the guide branch below
                        // takes the whole lower area and would hide the picker.
                        showingEPGGuide.value = false
                        showingGroupPicker = !showingGroupPicker
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to All Channels when no group has the selected id, which includes the
                // null case.
                Text(
                    text = groups.find { it.id == viewModel.selectedGroupID }?.name ?: "All Channels",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    imageVector = if (showingGroupPicker) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = "Categories",
                    tint = Color.White.copy(alpha = 0.6f)
                )
            }
            // The button gets the accent background while the guide is open.
            IconButton(
                onClick = ShowEpgGuideAction(showingEPGGuide),
                modifier = Modifier.background(
                    if (showingEPGGuide.value) Color(0xFF00C6FF).copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f),
                    CircleShape
                ),
                content = LiveTVSlots.guideIcon
            )
        }

        // The smart cast on selectedChannel lets the info bar use it without null checks.
        if (selectedChannel != null) {
            // Minimising removes only the picture; the info bar below stays, so the player can be
            // shown again.
            if (!isPlayerMinimized) {
                // Full width at 16:9, so a 360dp wide screen gives a 202.5dp tall player.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color.Black)
                ) {
                    AkiPlayerView(session = viewModel.playerSession, modifier = Modifier.fillMaxSize())
                    // A failure or any reconnect attempt shows the message panel, and the
                    // buffering spinner appears only when neither holds.
                    if (playerState is PlaybackState.Failed || reconnectAttempt > 0) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The reconnect count wins over the failure: at attempt 2 the text
                            // reads Reconnecting… attempt 2 even if the state is Failed.
                            Text(
                                text = if (reconnectAttempt > 0) "Reconnecting… attempt $reconnectAttempt" else "Live stream interrupted",
                                color = Color.White.copy(alpha = 0.78f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            TextButton(
                                onClick = ReconnectStreamAction(viewModel),
                                content = LiveTVSlots.reconnectLabel
                            )
                        }
                    } else if (playerState is PlaybackState.Buffering) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center).size(28.dp),
                            color = Color(0xFF00C6FF),
                            strokeWidth = 2.dp
                        )
                    }
                    // Declared last in the box, so it draws above the picture and any overlay and
                    // stays tappable.
                    IconButton(
                        onClick = OpenLivePlayerAction(viewModel),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .size(34.dp)
                            .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                        content = LiveTVSlots.fullscreenIcon
                    )
                }
            }
            // The bar under the picture folds the player away and back.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.04f))
                    .clickable { isPlayerMinimized = !isPlayerMinimized }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(selectedChannel.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The programme line is left out when nothing is airing or the channel has no
                    // EPG.
                    currentProgramTitle(viewModel, selectedChannel)?.let {
                        Text(it, color = Color(0xFF00C6FF), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Icon(
                    imageVector = if (isPlayerMinimized) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                    contentDescription = if (isPlayerMinimized) "Show player" else "Minimize player",
                    tint = Color.White.copy(alpha = 0.6f)
                )
            }
        }

        // The guide takes the remaining height and replaces the list; showingGroupPicker is
        // ignored while the guide is open.
        if (showingEPGGuide.value) {
            Box(modifier = Modifier.weight(1f)) {
                AkiEPGGrid(viewModel)
            }
        } else {
            // Built once per composition outside the lazy list, then called by index for each
            // visible channel.
            val channelItems = LiveTVChannelItems(channels, viewModel)
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 120.dp)
            ) {
                // Picker mode: a header, an All Channels row, then one row per group.
                if (showingGroupPicker) {
                    item(content = LiveTVSlots.exploreCategoriesHeader)
                    item { AllChannelsCategoryItem(viewModel)(this) }
                    val groupItems = CategoryGroupItem(groups, viewModel)
                    // No keys are given, so items are tracked by position; the content type is
                    // looked up by index in groups.
                    items(
                        count = groups.size,
                        contentType = CategoryItemContentTypeLookup(CategoryNullContentType, groups)
                    ) { index -> groupItems(this, index) }
                } else {
                    item { ChannelListHeader(viewModel)(this) }
                    // Indexes run over the filtered channels list, the same list passed to
                    // LiveTVChannelItems.
                    items(
                        count = channels.size,
                        contentType = ChannelItemContentTypeLookup(ChannelNullContentType, channels)
                    ) { index -> channelItems(this, index) }
                }
            }
        }
    }
}

/** Title of the programme airing now on the channel, shifted by its provider's EPG offset. */
private fun currentProgramTitle(viewModel: AkiViewModel, channel: Channel): String? {
    val now = viewModel.currentTime
    // The offset is in hours and becomes milliseconds. An offset of 2 gives 7,200,000, so a
    // programme stored as 1000 to 4600 seconds matches from 8,200,000 to 11,800,000 ms; a negative
    // offset moves it earlier.
    val offset = viewModel.getOffsetForChannel(channel.id) * 3600 * 1000L
    // Both range ends are inclusive, so at the instant one programme ends and the next begins,
    // whichever comes first in the list is returned; no match or no entries gives null.
    return viewModel.epgEntries[channel.id].orEmpty()
        .firstOrNull { now in (it.startDateEpoch * 1000 + offset)..(it.endDateEpoch * 1000 + offset) }
        ?.title
}

/** A row of the live channel list: logo, name, the programme airing now and a favourite heart. */
@Composable
fun ChannelRow(channel: Channel, viewModel: AkiViewModel, isSelected: Boolean, onSelect: () -> Unit) {
    // Each row collects the favourite set itself, so a heart tap recolours the row without the
    // list passing state down.
    val favoriteChannelIDs by viewModel.favoriteChannelIDs.collectAsState()
    val isFavorite = channel.id in favoriteChannelIDs
    // Selected rows get a light accent fill, and the name below turns accent too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFF00C6FF).copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onSelect)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 56 by 38dp box keeps names aligned whether a logo or a letter is shown.
        Box(
            modifier = Modifier
                .size(width = 56.dp, height = 38.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center
        ) {
            // The logo is used only for a non-null, non-empty URL; otherwise the first letter of
            // the name stands in, and an empty name leaves the box blank.
            if (!channel.logoURL.isNullOrEmpty()) {
                AsyncImage(
                    model = channel.logoURL,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().padding(4.dp)
                )
            } else {
                Text(channel.name.take(1).uppercase(), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channel.name,
                color = if (isSelected) Color(0xFF00C6FF) else Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Falls back to a fixed message when currentProgramTitle finds nothing.
            Text(
                text = currentProgramTitle(viewModel, channel) ?: "No programme information",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Writes the opposite of the current membership, so repeated taps alternate between adding
        // and removing.
        IconButton(onClick = { viewModel.setFavorite(channel.id, !isFavorite) }) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
                tint = if (isFavorite) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.4f)
            )
        }
    }
}

/** A row of the category picker: the name and how many channels it holds. */
@Composable
internal fun CategoryRow(name: String, count: Int, onClick: () -> Unit) {
    // The whole row is the tap target because clickable comes before the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The count is shown as the caller passes it; this row does not compute it.
        Text(count.toString(), color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
