/*
 * Draws one program card whose width follows its duration, labelled with its start and end clock
 * times.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.norronix.app.models.ProgramEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LazyItemScope.GuideRowItemContent(
    items: List<ProgramEntry>,
    index: Int,
    onPlay: () -> Unit
) {
    val item = items[index]
    // Card width follows the programme length, kept within a readable range
    val mins = ((item.endDateEpoch - item.startDateEpoch) / 60.0f).coerceAtLeast(20.0f)
    // A 60-minute program gets 135dp, and anything longer than about 115 minutes stops at 260dp.
    val width = (mins * 2.25f).coerceIn(110f, 260f).dp
    // The formatter is remembered, so it reads the device locale only when this item first
    // composes.
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    GuideProgramCard(
        title = item.title,
        time = "${timeFormat.format(Date(item.startDateEpoch * 1000L))} – ${timeFormat.format(Date(item.endDateEpoch * 1000L))}",
        width = width,
        onClick = onPlay
    )
}
