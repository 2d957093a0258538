/*
 * Empty slot lambdas for a tab row, used to draw no indicator and no divider.
 */
package com.norronix.app.ui.screens

import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable

object FavoritesTabRowSlots {
    /**
     * Both lambdas render nothing; this one ignores its tab positions.
     */
    internal val noIndicator: @Composable (List<TabPosition>) -> Unit = { _ -> }
    /**
     * Shared empty divider slot.
     */
    internal val noDivider: @Composable () -> Unit = { }
}
