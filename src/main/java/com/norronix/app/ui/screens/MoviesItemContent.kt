package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

// One row per category id: its movies, titled with the group name or the id when no group matches.
fun MoviesItemContent(
    items: List<String>,
    filteredMovies: List<Movie>,
    viewModel: AkiViewModel,
    onSeeAll: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val groupId = items[index]
    val groupMovies = filteredMovies.filter { it.categoryID == groupId }
    val title = viewModel.groups.find { it.id == groupId }?.name ?: groupId

    MovieRow(
        title = title,
        movies = groupMovies,
        onSeeAll = remember(onSeeAll, groupId) { SeeAllClick(onSeeAll, groupId) },
        onMovieClick = OpenMovieDetailsAction(viewModel)
    )
}

// "See all" for one category row.
class SeeAllClick(private val onSeeAll: (String) -> Unit, private val groupId: String) : () -> Unit {
    override fun invoke() = onSeeAll(groupId)
}

// A movie tap in a row opens its details.
class OpenMovieDetailsAction(private val viewModel: AkiViewModel) : (Movie) -> Unit {
    override fun invoke(movie: Movie) = viewModel.openMovieDetails(movie)
}
