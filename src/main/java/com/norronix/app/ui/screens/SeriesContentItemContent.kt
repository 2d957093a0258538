package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

// Renders one category row: the series of that category under the group's name.
class SeriesContentItemContent(
    private val items: List<String>,
    private val filteredSeries: List<Series>,
    private val viewModel: AkiViewModel,
    private val onSeeAll: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val catId = items[index]
        // A category with no matching series still gets a row, with an empty list.
        val seriesInCat = filteredSeries.filter { it.categoryID == catId }
        // Uses the raw category id as the title when no group has that id.
        val categoryName = viewModel.groups.find { it.id == catId }?.name ?: catId
        // Keyed on onSeeAll and catId, so recomposition reuses the same click object.
        val onSeeAllClick = remember(onSeeAll, catId) { SeriesContentSeeAllLambda(onSeeAll, catId) }
        SeriesRow(
            categoryName,
            seriesInCat,
            onSeeAllClick,
            OpenSeriesDetailsAction(viewModel)
        )
    }
}

// "See all" for one category row.
class SeriesContentSeeAllLambda(private val onSeeAll: (String) -> Unit, private val categoryID: String) : () -> Unit {
    override fun invoke() = onSeeAll(categoryID)
}

// A series tap in a row opens its details.
class OpenSeriesDetailsAction(private val viewModel: AkiViewModel) : (Series) -> Unit {
    override fun invoke(series: Series) = viewModel.openSeriesDetails(series)
}
