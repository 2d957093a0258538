package com.norronix.app.ui.screens

import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable

object ComposableSingletonsAkiMobileFavoritesView {
    /**
     * Both lambdas render nothing; this one ignores its tab positions.
     */
    internal val lambda_1: @Composable (List<TabPosition>) -> Unit = { _ -> }
    internal val lambda_2: @Composable () -> Unit = { }
}
