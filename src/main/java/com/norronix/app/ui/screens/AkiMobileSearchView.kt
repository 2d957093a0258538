/*
 * Builds a search screen over data the view model already holds, and re-filters it on every
 * recomposition from a single saved query string. The trimmed query is matched case-insensitively
 * against channel names, programme titles, movie names and series names. Programmes are limited to
 * those that have not ended, taken in start order. Each non-empty result list becomes one item of
 * the outer LazyColumn, and that item holds a horizontal strip. When there are no matches, or
 * nothing has been typed, a single message item is shown instead of the sections.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Series
import com.norronix.app.ui.components.MovieCard
import com.norronix.app.ui.components.SeriesCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Most programmes listed for one query, as many as the repository's programme search returns. */
private const val MAX_PROGRAM_RESULTS = 20

/**
 * Search over the loaded catalogue: live channels, programmes that have not ended, movies and
 * series whose name (for programmes, title) contains the query, each in its own section.
 */
@Composable
fun AkiMobileSearchView(viewModel: AkiViewModel) {
    // Stored with rememberSaveable, so the typed text survives rotation. The field shows the raw
    // text while matching uses the trimmed term. For example, "  news " displays as typed but
    // matches "news". A query of only spaces counts as empty, so the prompt appears, yet the clear
    // button still shows.
    var query by rememberSaveable { mutableStateOf("") }
    val term = query.trim()

    // An empty term gives empty lists instead of matching everything, because every name contains
    // the empty string.
    val filteredChannels = if (term.isEmpty()) emptyList() else viewModel.channels.filter { it.name.contains(term, ignoreCase = true) }
    // currentTime is in milliseconds and programme epochs are in seconds. Integer division aligns
    // them: 1_700_000_123_456 ms becomes 1_700_000_123 s.
    val nowSeconds = viewModel.currentTime / 1000
    // epgEntries maps to lists of entries, and flatten merges them across all channels. Ended
    // programmes are dropped, which keeps the ones airing now and the ones still to come. Sorting
    // happens before take, so the list holds the 20 soonest-starting matches overall, not the
    // first 20 found.
    val filteredPrograms = if (term.isEmpty()) emptyList() else viewModel.epgEntries.values.asSequence()
        .flatten()
        .filter { it.endDateEpoch > nowSeconds && it.title.contains(term, ignoreCase = true) }
        .sortedBy { it.startDateEpoch }
        .take(MAX_PROGRAM_RESULTS)
        .toList()
    val filteredMovies = if (term.isEmpty()) emptyList() else viewModel.movies.filter { it.name.contains(term, ignoreCase = true) }
    val filteredSeries = if (term.isEmpty()) emptyList() else viewModel.series.filter { it.name.contains(term, ignoreCase = true) }
    // This is only consulted when the term is not empty. With an empty term every list is empty by
    // construction.
    val nothingFound = filteredChannels.isEmpty() && filteredPrograms.isEmpty() && filteredMovies.isEmpty() && filteredSeries.isEmpty()

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        MobileGlobalHeader(viewModel = viewModel, title = "Search")

        // A rounded search bar holding an icon, the text field with its placeholder, and an
        // optional clear button.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Search, contentDescription = null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the field all the width the icon and the clear button leave free.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field in the same Box and tests the raw
                // query. Typing a single space therefore hides it.
                if (query.isEmpty()) {
                    Text("Channels, programmes, movies, series", color = Color.White.copy(alpha = 0.35f), fontSize = 15.sp)
                }
                // Every edit writes query, and the recomposition that follows re-runs all four
                // filters.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    cursorBrush = SolidColor(Color(0xFF00C6FF)),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The clear button appears only while there is text. Resetting query to "" empties
            // every result list on the next pass.
            if (query.isNotEmpty()) {
                IconButton(onClick = { query = "" }, content = SearchViewSlots.clearQueryIcon)
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Shows the prompt when nothing was typed, or "No results" with the trimmed term when
            // all four lists are empty.
            if (term.isEmpty() || nothingFound) {
                item {
                    Text(
                        text = if (term.isEmpty()) "Search your channels, programmes, movies, and series." else "No results for \"$term\"",
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Each section is a single item of the outer list and is added only when it has
            // results. The column therefore holds at most six items: the message, four sections
            // and the spacer.
            if (filteredChannels.isNotEmpty()) item { ChannelResults(filteredChannels, viewModel)(this) }
            if (filteredPrograms.isNotEmpty()) item { LivePrograms(filteredPrograms, viewModel)(this) }
            if (filteredMovies.isNotEmpty()) item { MovieResults(filteredMovies, viewModel)(this) }
            if (filteredSeries.isNotEmpty()) item { SeriesResults(filteredSeries, viewModel)(this) }
            // Added unconditionally, after the sections or after the message.
            item(content = SearchViewSlots.bottomSpacer)
        }
    }
}

/**
 * One result section: its title with the count over a horizontal strip of the items. Channels,
 * programmes, movies and series each get their own card; a programme card names its channel,
 * looked up in the view model.
 */
@Composable
fun <T> ResultSection(title: String, items: List<T>, viewModel: AkiViewModel, onClick: (T) -> Unit) {
    // Cards are chosen by runtime type. An item that is none of the four known types produces no
    // card but still takes a slot in the row.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header adds the count. A title "Channels" over 4 items reads "Channels (4)".
        Text(
            text = "$title (${items.size})",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Clicks hand the tapped item back through onClick, so the caller decides what opening
            // it means.
            items(items) { item ->
                when (item) {
                    is Channel -> SearchChannelCard(item) { onClick(item) }
                    is ProgramEntry -> SearchProgramCard(item, viewModel.channels.find { it.id == item.channelID }) { onClick(item) }
                    is Movie -> MovieCard(item) { onClick(item) }
                    is Series -> SeriesCard(item, onClick = { onClick(item) })
                }
            }
        }
    }
}

/**
 * A channel tile of fixed 120dp width, with the logo in a 70dp box and the name on one line below.
 */
@Composable
private fun SearchChannelCard(channel: Channel, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(120.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center
        ) {
            // A logo is requested only for a non-null, non-empty URL. Otherwise the tinted box
            // stays blank.
            if (!channel.logoURL.isNullOrEmpty()) {
                AsyncImage(
                    model = channel.logoURL,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().padding(8.dp)
                )
            }
        }
        Text(channel.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A programme tile of fixed 200dp width, with title, optional channel name and time range.
 */
@Composable
private fun SearchProgramCard(program: ProgramEntry, channel: Channel?, onClick: () -> Unit) {
    // "h:mm a" gives 12-hour times with an AM/PM marker in the device locale, such as "9:05 PM".
    val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(program.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Skipped when the lookup in ResultSection found no channel.
        if (channel != null) {
            Text(channel.name, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Epochs are in seconds.
        Text(
            text = "${timeFormat.format(Date(program.startDateEpoch * 1000L))} – ${timeFormat.format(Date(program.endDateEpoch * 1000L))}",
            color = Color(0xFF00C6FF),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
