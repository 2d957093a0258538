/*
 * Shows the filtered movies under the "Movies" heading through ResultSection. Tapping a movie asks
 * the view model to open its details rather than selecting a channel.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

class MovieResults(
        private val filteredMovies: List<Movie>,
        private val viewModel: AkiViewModel
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
                ResultSection("Movies", filteredMovies, viewModel) { movie ->
                        viewModel.openMovieDetails(movie)
                }
        }
}
