/*
 * Full-screen guide that turns the view model's millisecond clock into a six-hour window in epoch
 * seconds and lists the selected group's channels in a lazy column built by ChannelItems.
 * AkiGuideChannelRow takes the same now and windowEnd pair and the same dismiss callback. It
 * filters each channel's EPG entries to that window and lays them out as a strip of programme
 * cards, or as a single fallback card. Every play action selects the channel in the view model
 * first and then calls onDismiss, so the guide closes onto the chosen channel.
 */
package com.norronix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

/** Hours of schedule each guide row shows from now on. */
private const val GUIDE_WINDOW_HOURS = 6

/**
 * Full-screen TV guide over the live player: one row per channel of the selected group (all
 * channels when none is selected) with its programmes from now on. A programme card plays its
 * channel and closes the guide.
 */
@Composable
fun AkiMobileEPGGuide(viewModel: AkiViewModel, onDismiss: () -> Unit) {
    // While the guide is composed, system back calls onDismiss instead of going back from the
    // screen beneath.
    BackHandler(onBack = onDismiss)
    // EPG epochs are in seconds, the view model's clock in milliseconds.
    val now = viewModel.currentTime / 1000
    // The 3600L makes the product a Long; with now at 1,000,000 the window ends at 1,000,000 + 6 ×
    // 3600 = 1,021,600.
    val windowEnd = now + GUIDE_WINDOW_HOURS * 3600L
    val channels = if (viewModel.selectedGroupID == null) {
        viewModel.channels
    } else {
        viewModel.channels.filter { it.groupID == viewModel.selectedGroupID }
    }

    // The catch-all clickable comes before the inset padding, so taps in the system bar areas are
    // swallowed as well, and the dark background also fills those areas.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            // Takes the taps that miss a card, so they do not reach the player beneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss, content = EpgGuideIcons.closeIcon)
            // The weight pushes the refresh button to the far end of the bar.
            Text(
                text = "TV Guide",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Rows filter viewModel.epgEntries each time they compose, so this only asks for new
            // data and changes nothing in the list by itself.
            IconButton(onClick = { viewModel.refreshEPG() }, content = EpgGuideIcons.refreshIcon)
        }
        // Every row in this composition gets the same now and windowEnd, so all strips are cut at
        // the same instant.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            content = ChannelItems(channels, viewModel, now, windowEnd, onDismiss)
        )
    }
}

/**
 * One guide row: the channel and a strip of its programmes that end after now and start before
 * windowEnd (both epoch seconds). A channel without such programmes gets a single card that only
 * plays it.
 */
@Composable
internal fun AkiGuideChannelRow(
    channel: Channel,
    viewModel: AkiViewModel,
    now: Long,
    windowEnd: Long,
    onDismiss: () -> Unit
) {
    // A missing channel id gives an empty list. An entry is kept when it overlaps the open window:
    // with now 1000 and windowEnd 22600, a programme from 500 to 1500 stays because it is airing,
    // while one ending exactly at 1000 or starting exactly at 22600 is dropped.
    val entries = viewModel.epgEntries[channel.id].orEmpty()
        .filter { it.endDateEpoch > now && it.startDateEpoch < windowEnd }
    // Selecting comes before dismissing, so the channel is already chosen when the guide goes
    // away; both the programme cards and the fallback card use this.
    val onPlay = {
        viewModel.selectChannel(channel)
        onDismiss()
    }
    // A null selectedChannel gives a null id, so no row is marked.
    val isCurrent = viewModel.selectedChannel?.id == channel.id

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            AsyncImage(
                model = channel.logoURL,
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentScale = ContentScale.Fit
            )
            Text(
                text = channel.name,
                color = if (isCurrent) Color(0xFF00C6FF) else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A channel with no entries in the window still gets one card, so it can be played
            // from the guide.
            if (entries.isEmpty()) {
                item { NoScheduleContent(onPlay) }
            } else {
                // Compose requires keys to be unique within the row; they let cards keep their
                // place when the filtered entries change.
                items(
                    count = entries.size,
                    key = GuideRowItemKey(ProgramEntryId, entries),
                    contentType = GuideRowContentType(GuideRowNoContentType, entries)
                ) { index ->
                    GuideRowItemContent(entries, index, onPlay)
                }
            }
        }
    }
}

/** A programme in a guide row: its title over its time span. */
@Composable
internal fun GuideProgramCard(title: String, time: String, width: Dp, onClick: () -> Unit) {
    // Clip comes before the background and clickable, so both the fill and the touch ripple follow
    // the rounded corners. The padding comes after clickable, so the whole card takes the tap.
    Column(
        modifier = Modifier
            .width(width)
            .height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(time, color = Color(0xFF00C6FF), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
