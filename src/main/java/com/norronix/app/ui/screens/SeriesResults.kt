/*
 * Shows the filtered series under the "TV Series" heading through ResultSection. Tapping a series
 * asks the view model to open that series' details page.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

class SeriesResults(
        private val filteredSeries: List<Series>,
        private val viewModel: AkiViewModel
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
                ResultSection("TV Series", filteredSeries, viewModel) { series ->
                        viewModel.openSeriesDetails(series)
                }
        }
}
