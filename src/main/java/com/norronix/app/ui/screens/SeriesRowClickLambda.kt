/*
 * Binds one series to onSeriesClick, so a call with no arguments passes that series on.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

internal class SeriesRowClickLambda(
    private val onSeriesClick: (Series) -> Unit,
    private val series: Series
) : Function0<Unit> {
    override fun invoke() = onSeriesClick(series)
}
