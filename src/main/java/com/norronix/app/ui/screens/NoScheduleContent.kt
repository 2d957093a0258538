/*
 * Fixed-width placeholder card saying no schedule is available, and tapping it still runs the
 * given play callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.NoScheduleContent(
    onPlay: () -> Unit
) {
    GuideProgramCard(
        title = "No schedule available",
        time = "Play channel",
        width = 150.dp,
        onClick = onPlay
    )
}
