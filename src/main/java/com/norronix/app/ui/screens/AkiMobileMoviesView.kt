/*
 * Renders the movie library screen, switching between a browse view and a single-category grid
 * according to a category id held in local Compose state. The browse view (MoviesContent) reads
 * movies, groups and providers from AkiViewModel, narrows movies by the chosen provider and orders
 * category ids so the current year comes first. It then lays out a featured hero, a provider
 * picker and one horizontal row per category. A row's "See all" passes its category id up to set
 * that state, and the grid's back action clears it again.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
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
import com.norronix.app.models.Movie
import com.norronix.app.ui.components.AkiMobileAppHeader
import com.norronix.app.ui.components.AkiMobileEmptyStateView
import com.norronix.app.ui.components.ModernDomainPicker
import com.norronix.app.ui.components.MovieCard
import com.norronix.app.watchlist.WatchlistAccessButton
import java.util.Calendar

@Composable
fun AkiMobileMoviesView(viewModel: AkiViewModel) {
    // Null means the browse view is shown; a non-null value is a category id from
    // Movie.categoryID, and it switches the screen to CategoryDetailView.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The global header and the watchlist button appear only in browse mode, because
        // CategoryDetailView draws its own header with a back action.
        if (selectedCategoryId == null) {
            MobileGlobalHeader(viewModel = viewModel, title = "Movies")
            Box(Modifier.padding(horizontal = 18.dp)) {
                WatchlistAccessButton(viewModel.movies, viewModel.series, onMovie = { viewModel.openMovieDetails(it) }, onSeries = { viewModel.openSeriesDetails(it) })
            }
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner shows only while loading with nothing cached yet. If movies already
            // exist during a refresh, the existing content stays on screen instead.
            if (viewModel.isLoading && viewModel.movies.isEmpty()) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = Color(0xFF00C6FF))
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Updating Library...", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                }
            } else if (viewModel.movies.isEmpty() && !viewModel.isLoading) {
                AkiMobileEmptyStateView(
                    title = "No Movies Found",
                    message = "Connect a source provider to start exploring your cinematic library.",
                    buttonLabel = "Add Provider",
                    onAddProvider = { viewModel.requestAddProviderSheet() }
                )
            } else {
                if (selectedCategoryId != null) {
                    // The grid filters the full viewModel.movies list, so the provider chosen
                    // inside MoviesContent does not narrow it. That choice is also dropped when
                    // MoviesContent leaves composition, so it resets to all providers on return.
                    val categoryMovies = viewModel.movies.filter { it.categoryID == selectedCategoryId }
                    // If the id has no matching group, the header falls back to the literal title
                    // "Movies".
                    val categoryName = viewModel.groups.find { it.id == selectedCategoryId }?.name ?: "Movies"
                    CategoryDetailView(
                        title = categoryName,
                        movies = categoryMovies,
                        onBack = { selectedCategoryId = null },
                        onMovieClick = { viewModel.openMovieDetails(it) }
                    )
                } else {
                    MoviesContent(viewModel = viewModel, onSeeAll = { selectedCategoryId = it })
                }
            }
        }
    }
}

@Composable
fun MoviesContent(viewModel: AkiViewModel, onSeeAll: (String) -> Unit) {
    // collectAsState recomposes this function whenever the providers flow emits a new list.
    val domains by viewModel.providers.collectAsState()
    // The sorted copy is recomputed only when the collected provider list changes, not on every
    // recomposition.
    val sortedDomains = remember(domains) { domains.sortedBy { it.name } }
    // Null stands for "All Providers", and in that case the movie list is used unfiltered.
    var selectedDomainId by remember { mutableStateOf<String?>(null) }
    var showDomainPicker by remember { mutableStateOf(false) }

    val filteredMovies =
        if (selectedDomainId == null) viewModel.movies
        else viewModel.movies.filter { it.id.startsWith(selectedDomainId!!) }

    // Movies without a category are skipped, and duplicates collapse, so each category id yields
    // exactly one row below.
    val availableCategories = filteredMovies
        .mapNotNull { it.categoryID }
        .distinct()

    // The year is read on every recomposition, so ordering follows the device clock's current
    // year.
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // The pattern takes the first run of four digits anywhere in a name, including the first four
    // digits of a longer number.
    val yearRegex = Regex("(\\d{4})")

    val groups = viewModel.groups
    // remember compares its keys by equality. A freshly built list with the same ids therefore
    // reuses the cached order, while a change in ids or groups re-sorts.
    val sortedCategories = remember(availableCategories, groups) {
        // Each id is compared by its group name, or by the raw id when no group matches. The
        // comparator scans groups linearly for both sides on every comparison.
        availableCategories.sortedWith { id1, id2 ->
            val name1 = groups.find { it.id == id1 }?.name ?: id1
            val name2 = groups.find { it.id == id2 }?.name ?: id2

            val clean1 = name1.trim()
            val clean2 = name2.trim()

            // The found digits count as a year only within 1900..2100. For example, "Cinema 12345"
            // yields 1234, which is discarded, so that name is treated as having no year.
            val year1 = yearRegex.find(clean1)?.value?.toIntOrNull()?.takeIf { it in 1900..2100 }
            val year2 = yearRegex.find(clean2)?.value?.toIntOrNull()?.takeIf { it in 1900..2100 }

            // Current year first
            when {
                year1 == currentYear && year2 == currentYear -> 0
                year1 == currentYear -> -1 // Current year always first
                year2 == currentYear -> 1  // Current year always first

                // Two names with different non-current years sort newest first, so one containing
                // 1990 precedes one containing 1980.
                year1 != null && year2 != null -> year2.compareTo(year1) // Newest to Oldest
                // Names without a year sort alphabetically, ignoring case.
                year1 == null && year2 == null -> clean1.lowercase().compareTo(clean2.lowercase())
                
                // Once the current-year cases are handled, any name with a year sorts ahead of any
                // name without one.
                year1 == null -> 1 // Non-year names after year names
                else -> -1 // Year names before non-year names
            }
        }
    }

    // Log the final category order
    LaunchedEffect(sortedCategories) {
        // This runs again each time the sorted list changes, logging the resolved display names in
        // row order.
        val orderedNames = sortedCategories.map { id -> viewModel.groups.find { it.id == id }?.name ?: id }
        Log.d("AkiMovies", "Final Category Order: $orderedNames")
    }

    // If the selected provider disappears from the flow, this becomes null and the picker label
    // falls back to "All Providers".
    val selectedDomain = domains.find { it.id == selectedDomainId }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            // The hero and its counts use the provider-filtered list, so they change with the
            // picker selection.
            MobileMoviesHero(viewModel = viewModel, movies = filteredMovies)
        }

        item {
            ModernDomainPicker(
                showPicker = showDomainPicker,
                selectedName = selectedDomain?.name ?: "All Providers",
                domains = sortedDomains,
                onDomainSelect = { selectedDomainId = it }
            )
        }

        // Rows are built by index into sortedCategories. Each title resolves the group name, or
        // the raw id, and trims it the same way the comparator does.
        items(sortedCategories.size) { index ->
            MovieRow(
                title = (groups.find { it.id == sortedCategories[index] }?.name ?: sortedCategories[index]).trim(),
                movies = filteredMovies.filter { it.categoryID == sortedCategories[index] },
                onSeeAll = { onSeeAll(sortedCategories[index]) },
                onMovieClick = { viewModel.openMovieDetails(it) }
            )
        }
    }
}

@Composable
fun MobileMoviesHero(viewModel: AkiViewModel, movies: List<Movie>) {
    // The first movie with a non-blank backdrop is preferred, otherwise the first movie. This is
    // null for an empty list, and then the card shows the fallback title and ignores taps.
    val featured = remember(movies) {
        movies.firstOrNull { !it.backdropURL.isNullOrBlank() } ?: movies.firstOrNull()
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(178.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White.copy(alpha = 0.045f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(22.dp))
                .clickable { featured?.let { viewModel.openMovieDetails(it) } }
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(featured?.backdropURL?.takeIf { it.isNotBlank() } ?: featured?.posterURL)
                    .crossfade(true)
                    .build(),
                contentDescription = featured?.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // This overlay sits between the image and the text and darkens the bottom edge so the
            // white text stays readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.86f))))
            )
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text("Featured Movie", color = Color(0xFF00C6FF), fontSize = 10.sp, fontWeight = FontWeight.Black)
                Text(
                    featured?.name ?: "Movies",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The count covers every movie passed in, not only the featured one.
                Text("${movies.size} movies available", color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            MobileLibraryMetric(
                title = "Movies",
                value = movies.size.toString(),
                icon = Icons.Default.Movie,
                tint = Color(0xFF9B7BFF),
                modifier = Modifier.weight(1f)
            )
            MobileLibraryMetric(
                title = "Categories",
                value = movies.mapNotNull { it.categoryID }.distinct().size.toString(),
                icon = Icons.Default.GridView,
                tint = Color(0xFF00C6FF),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun MobileLibraryMetric(title: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .height(72.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, tint.copy(alpha = 0.18f), RoundedCornerShape(17.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Column {
            Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text(title, color = Color.White.copy(alpha = 0.56f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun MovieRow(title: String, movies: List<Movie>, onSeeAll: () -> Unit, onMovieClick: (Movie) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // The title is capped at one line with no ellipsis, so a long name is cut off at the
            // edge next to "See all".
            Text(title, color = Color.White.copy(alpha = 0.82f), fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Row(modifier = Modifier.clickable(onClick = onSeeAll), verticalAlignment = Alignment.CenterVertically) {
                Text("See all", color = Color(0xFF00C6FF), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(10.dp), tint = Color(0xFF00C6FF))
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 0.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // A row previews at most the first 10 movies. "See all" opens the grid holding every
            // movie in the category.
            items(movies.take(10)) { MovieCard(it, onMovieClick) }
        }
    }
}

@Composable
fun CategoryDetailView(title: String, movies: List<Movie>, onBack: () -> Unit, onMovieClick: (Movie) -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        AkiMobileAppHeader(title = title, onBack = onBack)
        
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 120.dp)
        ) {
            // Unlike MovieRow, the grid shows every movie in the list, three per line, with bottom
            // padding that matches the browse list.
            items(movies.size) { MovieCard(movies[it], onMovieClick) }
        }
    }
}
