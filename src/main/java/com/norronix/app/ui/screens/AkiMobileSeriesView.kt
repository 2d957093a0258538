/*
 * Builds the mobile Series tab as two screens chosen by one piece of local state: category rows by
 * default, or a full grid for a single category. AkiMobileSeriesView picks between a loading
 * spinner, an empty state, the category grid and SeriesContent. SeriesContent narrows the view
 * model's series by the chosen provider, groups them into category rows ordered by any year in the
 * category name, and puts MobileSeriesHero on top. A row's "See all" hands its category id up
 * through onSeeAll, which sets the state and swaps in SeriesCategoryDetailView; its back action
 * clears the state again.
 */
package com.norronix.app.ui.screens

import android.util.Log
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series
import com.norronix.app.ui.components.AkiMobileAppHeader
import com.norronix.app.ui.components.AkiMobileEmptyStateView
import com.norronix.app.ui.components.SeriesGridCard
import com.norronix.app.watchlist.WatchlistAccessButton
import java.util.Calendar

@Composable
fun AkiMobileSeriesView(viewModel: AkiViewModel) {
    // Null means the category rows are shown; a category id means that category's grid is shown.
    // The value is held in remember, so it survives recomposition but not leaving this composable.
    var selectedCategoryID by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The global header and watchlist button appear only on the rows screen, because the
        // category grid draws its own header with a back action.
        if (selectedCategoryID == null) {
            MobileGlobalHeader(viewModel, "Series")
            Box(Modifier.padding(horizontal = 18.dp)) {
                WatchlistAccessButton(viewModel.movies, viewModel.series, onMovie = { viewModel.openMovieDetails(it) }, onSeries = { viewModel.openSeriesDetails(it) })
            }
        }

        // weight(1f) gives this box all the height left below the header, so the lists inside can
        // fill and scroll.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner appears only while loading with nothing to show yet. A reload over
            // existing series keeps the current content on screen.
            if (viewModel.isLoading && viewModel.series.isEmpty()) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = Color(0xFF00C6FF))
                    Spacer(Modifier.height(16.dp))
                    Text("Updating Library...", color = Color.White.copy(0.5f), fontSize = 14.sp)
                }
            } else if (viewModel.series.isEmpty() && !viewModel.isLoading) {
                AkiMobileEmptyStateView("No Series Found", "Browse your favorite shows from every source by connecting a provider.", "Add Provider", { viewModel.requestAddProviderSheet() })
            } else if (selectedCategoryID != null) {
                // Filtering runs against the unfiltered series list, so the grid ignores the
                // provider chosen in SeriesContent. That choice is also lost while the grid is
                // shown, because SeriesContent leaves composition.
                val filteredSeries = viewModel.series.filter { it.categoryID == selectedCategoryID }
                // If the category id has no matching group, the header falls back to the word
                // "Series".
                val categoryName = viewModel.groups.find { it.id == selectedCategoryID }?.name ?: "Series"
                SeriesCategoryDetailView(
                    title = categoryName,
                    series = filteredSeries,
                    onBack = { selectedCategoryID = null },
                    onSeriesClick = { viewModel.openSeriesDetails(it) }
                )
            } else {
                SeriesContent(
                    viewModel = viewModel,
                    onSeeAll = { categoryID -> selectedCategoryID = categoryID }
                )
            }
        }
    }
}

@Composable
fun SeriesContent(
    viewModel: AkiViewModel, 
    onSeeAll: (String) -> Unit
) {
    // Providers are collected as Compose state, so a new provider list recomposes this screen and
    // rebuilds the sorted menu list.
    val providers by viewModel.providers.collectAsState()
    val sortedProviders = remember(providers) { providers.sortedBy { it.name } }
    var selectedProviderID by remember { mutableStateOf<String?>(null) }
    var showProviderMenu by remember { mutableStateOf(false) }

    // With a provider selected, only series whose id begins with that provider's id are kept. With
    // no provider selected, the full list is used.
    val filteredSeries = selectedProviderID?.let { providerID ->
        viewModel.series.filter { it.id.startsWith(providerID) }
    } ?: viewModel.series

    // Categories are taken only from the filtered series, in order of first appearance, so no row
    // can be empty. Series with a null categoryID get no row.
    val categoryIDs = filteredSeries.mapNotNull { it.categoryID }.distinct()
    val currentYearInt = Calendar.getInstance().get(Calendar.YEAR)
    val yearRegex = Regex("(\\d{4})")

    // Categories of the current year first, then other years newest first, then the rest alphabetically
    val sortedCategories = remember(categoryIDs, viewModel.groups) {
        // The sort is keyed on the ids and groups, not on currentYearInt. Group names override raw
        // ids for matching and the alphabetical fallback.
        categoryIDs.sortedWith { a, b ->
            val nameA = (viewModel.groups.find { it.id == a }?.name ?: a).trim()
            val nameB = (viewModel.groups.find { it.id == b }?.name ?: b).trim()
            // Only the first run of four digits is used, and only if it falls in 1900..2100. For
            // "Top 10000" the match is "1000", which is out of range, so that name counts as
            // having no year.
            val yearA = yearRegex.find(nameA)?.value?.toIntOrNull()?.takeIf { it in 1900..2100 }
            val yearB = yearRegex.find(nameB)?.value?.toIntOrNull()?.takeIf { it in 1900..2100 }
            when {
                // If the current year is Y, "Kids Y" sorts before "Drama Y-1", which sorts before
                // "News Y-3", which sorts before "Action". Equal years return 0, and sortedWith is
                // stable, so those keep their first-appearance order.
                yearA == currentYearInt && yearB == currentYearInt -> 0
                yearA == currentYearInt -> -1
                yearB == currentYearInt -> 1
                yearA != null && yearB != null -> yearB.compareTo(yearA)
                yearA != null -> -1
                yearB != null -> 1
                else -> nameA.lowercase().compareTo(nameB.lowercase())
            }
        }
    }
    // The effect restarts, and logs again, only when the sorted order changes.
    LaunchedEffect(sortedCategories) {
        Log.d("AkiSeries", "Final Series Category Order: ${sortedCategories.map { viewModel.groups.find { g -> g.id == it }?.name ?: it }}")
    }

    // This looks up the unsorted provider list. It shows "All Providers" both when nothing is
    // selected and when the selected id is no longer among the providers.
    val currentProviderName = providers.find { it.id == selectedProviderID }?.name ?: "All Providers"

    Column(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            item {
                // The hero receives the provider-filtered list, so its featured pick and counts
                // follow the menu choice.
                MobileSeriesHero(viewModel, filteredSeries)
            }

            item {
                // The menu shares this Box with the label row, so it opens anchored to the label.
                Box {
                    Row(
                        modifier = Modifier.clickable { showProviderMenu = true },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(currentProviderName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    DropdownMenu(expanded = showProviderMenu, onDismissRequest = { showProviderMenu = false }) {
                        // Choosing "All Providers" clears the id, which makes filteredSeries fall
                        // back to every series.
                        DropdownMenuItem(
                            text = { Text("All Providers") },
                            onClick = {
                                selectedProviderID = null
                                showProviderMenu = false
                            }
                        )
                        sortedProviders.forEach { provider ->
                            DropdownMenuItem(
                                text = { Text(provider.name) },
                                onClick = {
                                    selectedProviderID = provider.id
                                    showProviderMenu = false
                                }
                            )
                        }
                    }
                }
            }

            // Each row filters filteredSeries again for its own category and passes its id back up
            // through onSeeAll.
            items(sortedCategories.size) { index ->
                val categoryID = sortedCategories[index]
                SeriesRow(
                    title = viewModel.groups.find { it.id == categoryID }?.name ?: categoryID,
                    seriesList = filteredSeries.filter { it.categoryID == categoryID },
                    onSeeAll = { onSeeAll(categoryID) },
                    onSeriesClick = { viewModel.openSeriesDetails(it) }
                )
            }
        }
    }
}


@Composable
fun MobileSeriesHero(model: AkiViewModel, list: List<Series>) {
    // A series with a non-blank cover is preferred. Without one, the first series is used. An
    // empty list gives null, and then the tap does nothing and the title reads "Series".
    val featured = remember(list) {
        list.firstOrNull { !it.coverURL.isNullOrBlank() } ?: list.firstOrNull()
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(178.dp).clip(RoundedCornerShape(22.dp))
                .background(Color.White.copy(0.045f))
                .border(1.dp, Color.White.copy(0.10f), RoundedCornerShape(22.dp))
                .clickable { featured?.let { model.openSeriesDetails(it) } }
        ) {
            // When featured is null, the request has no data to load.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(featured?.coverURL)
                    .crossfade(true)
                    .build(),
                contentDescription = featured?.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient runs from transparent to nearly opaque black at the bottom, darkening
            // the image behind the text column aligned there.
            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.86f)))))
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Featured Series", color = Color(0xFF00C6FF), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Text(featured?.name ?: "Series", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This counts every series in the list passed in, not only series with covers.
                Text("${list.size} shows available", color = Color.White.copy(0.62f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MobileSeriesMetric("Series", list.size.toString(), Icons.Default.VideoLibrary, Color(0xFF34EA7B), Modifier.weight(1f))
            // Series with a null categoryID are left out, and each category is counted once. For
            // example, categories a, a, b and null give 2.
            MobileSeriesMetric("Categories", list.mapNotNull { it.categoryID }.distinct().size.toString(), Icons.Default.GridView, Color(0xFF00C6FF), Modifier.weight(1f))
        }
    }
}

/**
 * Each caller passes weight(1f), so the two tiles split the row width equally.
 */
@Composable
private fun MobileSeriesMetric(title: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(72.dp).clip(RoundedCornerShape(17.dp))
            .background(Color.White.copy(0.045f))
            .border(1.dp, tint.copy(0.18f), RoundedCornerShape(17.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services read only the two texts.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Column(verticalArrangement = Arrangement.Top) {
            Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text(title, color = Color.White.copy(0.56f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SeriesRow(title: String, seriesList: List<Series>, onSeeAll: () -> Unit, onSeriesClick: (Series) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Long titles are cut to one line so the "See all" link keeps its place at the right
            // edge.
            Text(title, color = Color.White.copy(0.82f), fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
            // Tapping here opens the full category grid, which shows every series in the category
            // rather than the first ten.
            Row(modifier = Modifier.clickable { onSeeAll() }, verticalAlignment = Alignment.CenterVertically) {
                Text("See all", color = Color(0xFF00C6FF), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(10.dp), tint = Color(0xFF00C6FF))
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(2.dp), contentPadding = PaddingValues(horizontal = 0.dp)) {
            // Each row previews at most ten series.
            val list = seriesList.take(10)
            // SeriesRowItemContent returns item content, which is then called with this item scope
            // and the index.
            items(list.size) { index ->
                SeriesRowItemContent(list, onSeriesClick)(this, index)
            }
        }
    }
}

@Composable
fun SeriesCategoryDetailView(title: String, series: List<Series>, onBack: () -> Unit, onSeriesClick: (Series) -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        // onBack clears the selected category in AkiMobileSeriesView, which brings the rows screen
        // back.
        AkiMobileAppHeader(title, onBack = onBack)
        // There are always three columns, whatever the screen width.
        LazyVerticalGrid(columns = GridCells.Fixed(3), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 120.dp), modifier = Modifier.fillMaxSize()) {
            items(series.size) { index ->
                SeriesGridCard(series[index], onSeriesClick)
            }
        }
    }
}
