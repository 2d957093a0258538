/*
 * Draws a TV programme guide as a fixed channel column beside a horizontally scrolling grid of
 * programme blocks, with a row of times above. AkiEPGGrid picks the channels from the view model,
 * builds 48 half-hour header slots through getTimelineTime and hands each channel to ChannelRow,
 * which looks up that channel's entries and turns each into a ProgramBlock. One ScrollState is
 * shared by the header row and every channel's block row, so scrolling any of them moves all of
 * them together. When a block gains focus it reports its pixel offset and ChannelRow animates the
 * shared state there; clicking a block or a channel cell calls the view model's selectChannel for
 * that row's channel.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ProgramEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * EPG Grid Visualizer für NorroNixTV.
 * GRID: Zeigt alle Programme der Sender zeitgleich an.
 * Sender-Zellen und Programm-Blöcke haben onFocusChanged und clickable
 * für D-Pad-Navigation auf Android TV.
 */
@Composable
fun AkiEPGGrid(viewModel: AkiViewModel) {
    // With no group selected every channel is shown; otherwise only channels whose groupID equals
    // the selected one. The filter runs again on every recomposition of this composable.
    val channelsToDisplay: List<Channel> =
        if (viewModel.selectedGroupID == null) {
            viewModel.channels
        } else {
            viewModel.channels.filter { it.groupID == viewModel.selectedGroupID }
        }

    // Created once here and passed to the header and to every ChannelRow, so all horizontal
    // scrollers share one offset; the vertical list state stays local to the LazyColumn.
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState   = rememberLazyListState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Titel-Zeile ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(Color(0xFF1A1A1A)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 110dp, the same width as ChannelInfoCell, so the header's time slots start at the
            // same x position as each row's programme blocks.
            Box(
                modifier = Modifier
                    .width(110.dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                Text("TV GUIDE",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black)
            }

            // ── Zeit-Leiste ───────────────────────────────────────────────────
            Row(
                modifier = Modifier.horizontalScroll(horizontalScrollState),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 48 slots of 30 minutes cover 24 hours from the current half hour; each slot is
                // 240dp wide, the same as a ProgramBlock.
                for (index in 0 until 48) {
                    // Keyed on index, each label is computed once when first composed and reused
                    // on later recompositions instead of being read from the clock again.
                    val time = remember(index) { getTimelineTime(index) }
                    TimelineSlot(time = time, isFirst = index == 0)
                }
            }
        }

        // ── Sender-Zeilen ─────────────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state    = verticalScrollState
        ) {
            // channel.id is the item key, so ids must be unique within the list; LazyColumn
            // rejects duplicate keys.
            items(channelsToDisplay, key = { it.id }) { channel ->
                ChannelRow(
                    channel = channel,
                    viewModel = viewModel,
                    horizontalScrollState = horizontalScrollState,
                    onPlay = { viewModel.selectChannel(channel) }
                )
            }
        }
    }
}

/**
 * One 240dp header cell with the time label over a 1dp rule; only the first slot, the current half
 * hour, is drawn in full white with a blue rule, and all later slots are dimmed.
 */
@Composable
fun TimelineSlot(time: String, isFirst: Boolean) {
    Box(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .padding(start = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text       = time,
                color      = if (isFirst) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize   = 11.sp,
                fontWeight = FontWeight.Black
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(if (isFirst) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.2f))
            )
        }
    }
}

/**
 * Builds one 84dp channel row: the channel cell, then one ProgramBlock per guide entry inside a
 * horizontal scroller bound to the shared state.
 */
@Composable
fun ChannelRow(
    channel: Channel,
    viewModel: AkiViewModel,
    horizontalScrollState: ScrollState,
    onPlay: () -> Unit
) {
    // Scope for the focus-driven scroll animations; launching is needed because animateScrollTo
    // suspends and the focus callback cannot.
    val scope = rememberCoroutineScope()
    // Entries come from the view model's map by channel id; a channel with no key in the map is
    // treated like one with an empty list.
    val entries: List<ProgramEntry> = viewModel.epgEntries[channel.id] ?: emptyList()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Sender-Info Zelle
        ChannelInfoCell(
            channel = channel,
            onPlay = onPlay
        )

        // Programm-Blöcke
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(horizontalScrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (entries.isNotEmpty()) {
                // Every entry gets the same 240dp block whatever its duration, in list order, so
                // its x position follows from its index alone and not from its start time.
                entries.forEachIndexed { entryIndex, entry ->
                    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                    // Epoch values are multiplied by 1000, so they are taken as seconds, and are
                    // formatted in the device's time zone; for example 3600 becomes 3,600,000 ms
                    // before it goes to Date.
                    val startStr = fmt.format(Date(entry.startDateEpoch * 1000))
                    val endStr   = fmt.format(Date(entry.endDateEpoch   * 1000))
                    val start = entry.startDateEpoch * 1000
                    val end = entry.endDateEpoch * 1000
                    val now = System.currentTimeMillis()
                    // Both bounds are inclusive: with start 3,600,000 ms and end 5,400,000 ms, a
                    // now of exactly 5,400,000 is still live, and hasEnded below turns true only
                    // one millisecond later.
                    val isLive = start <= now && now <= end

                    ProgramBlock(
                        title   = entry.title,
                        time    = "$startStr - $endStr",
                        isLive  = isLive,
                        hasEnded = end < now,
                        onClick = onPlay,
                        onFocused = { targetX ->
                            scope.launch { horizontalScrollState.animateScrollTo(targetX) }
                        },
                        index = entryIndex
                    )
                }
            } else {
                // With no entries a single placeholder block is shown; it is flagged live so it
                // gets the live colours and badge, and index 0 makes its focus scroll go to offset
                // 0.
                ProgramBlock(
                    title     = "No Program Information",
                    time      = "---",
                    isLive    = true,
                    onClick   = onPlay,
                    onFocused = { targetX ->
                        scope.launch { horizontalScrollState.animateScrollTo(targetX) }
                    },
                    index = 0
                )
            }
        }
    }
}

/**
 * Focusable, clickable channel cell showing a star, the logo and the name; its 110dp width must
 * match the header's label box so the columns line up.
 */
@Composable
fun ChannelInfoCell(
    channel: Channel,
    onPlay: () -> Unit
) {
    // Local focus flag set by onFocusChanged; it drives the background, border width and colour,
    // icon tint and name colour.
    var isFocused by remember { mutableStateOf(false) }

    // onFocusChanged is placed before focusable() so it reports that node's focus changes;
    // clickable then runs onPlay when the cell is clicked.
    Row(
        modifier = Modifier
            .width(110.dp)
            .fillMaxHeight()
            .background(if (isFocused) Color.White.copy(alpha = 0.1f) else Color(0xFF1A1A1A))
            .border(
                if (isFocused) 2.dp else 0.5.dp,
                if (isFocused) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.05f)
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable { onPlay() }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Star,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (isFocused) Color(0xFF00C6FF) else Color.Yellow
        )
        Spacer(Modifier.width(6.dp))
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            AsyncImage(
                model = channel.logoURL,
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentScale = ContentScale.Fit
            )
            Text(
                text = channel.name,
                color = if (isFocused) Color.White else Color.White.copy(alpha = 0.3f),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
    }
}

/**
 * One 240dp programme cell showing the title, the time range and a status line; focus styling
 * takes precedence over live styling, and on gaining focus it hands its scroll target to the
 * caller.
 */
@Composable
fun ProgramBlock(
    title: String,
    time: String,
    isLive: Boolean,
    hasEnded: Boolean = false,
    onClick: () -> Unit,
    onFocused: (Int) -> Unit,
    index: Int
) {
    var isFocused by remember { mutableStateOf(false) }
    // 240dp converted to pixels for the current density, matching the block width; at density 2.0
    // it is 480px, so the block at index 3 asks for offset 1440.
    val blockWidthPx = with(LocalDensity.current) { 240.dp.roundToPx() }

    Box(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .background(
                if (isFocused) Color.White.copy(alpha = 0.12f)
                else if (isLive) Color(0xFF00C6FF).copy(alpha = 0.1f)
                else Color.White.copy(alpha = 0.04f)
            )
            .border(
                if (isFocused) 2.dp else 0.5.dp,
                if (isFocused) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.05f)
            )
            .onFocusChanged {
                isFocused = it.isFocused
                // Scroll position of the focused block in the shared horizontal scroll state
                if (isFocused) onFocused(index * blockWidthPx)
            }
            .focusable()
            .clickable { onClick() }
            .padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1)
                if (isLive) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF00C6FF), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text("LIVE", color = Color.Black, fontSize = 7.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            Text(time, color = if (isLive || isFocused) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.4f),
                fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // An entry that is neither live nor ended is labelled Upcoming.
            Text(if (isLive) "Current Program" else if (hasEnded) "Ended" else "Upcoming",
                color = Color.White.copy(alpha = 0.2f), fontSize = 8.sp)
        }
        // Thin accent bar at the start edge of the content area, drawn for live blocks only.
        if (isLive) {
            Box(modifier = Modifier
                .align(Alignment.CenterStart)
                .width(2.dp)
                .fillMaxHeight()
                .background(Color(0xFF00C6FF).copy(alpha = 0.3f)))
        }
    }
}

/**
 * Returns the HH:mm label of a header slot, built anew from the device clock on each call.
 */
fun getTimelineTime(slotIndex: Int): String {
    val calendar = Calendar.getInstance()
    // Rounds the current minute down to the half hour, so 14:47 becomes 14:30 and slot 3 shows
    // 16:00. Milliseconds are left as they are; only the formatted hour and minute matter.
    calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) / 30) * 30)
    calendar.set(Calendar.SECOND, 0)
    // Calendar.add carries into hours and days, so from 23:30 slot 1 gives 00:00 and slot 47 gives
    // 23:00 on the next day.
    calendar.add(Calendar.MINUTE, slotIndex * 30)
    // Uses the 24-hour clock of the programme blocks.
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
}
