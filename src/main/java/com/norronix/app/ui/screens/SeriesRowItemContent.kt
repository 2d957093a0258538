/*
 * Draws the series card at a given row index; tapping the card hands that same series to
 * onSeriesClick.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.models.Series
import com.norronix.app.ui.components.SeriesCard

class SeriesRowItemContent(
    private val items: List<Series>,
    private val onSeriesClick: (Series) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here, before any card is drawn.
        val series = items[index]
        SeriesCard(series, SeriesRowClickLambda(onSeriesClick, series))
    }
}
