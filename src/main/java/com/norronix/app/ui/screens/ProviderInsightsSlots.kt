/*
 * Holds a reusable composable, with a RowScope receiver, that shows the text "Done" in
 * InsightsAccent.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable

object ProviderInsightsSlots {
    internal val doneLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text("Done", color = InsightsAccent)
    }
}
