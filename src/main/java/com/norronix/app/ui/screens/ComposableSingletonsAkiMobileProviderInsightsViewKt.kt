package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable

object ComposableSingletonsAkiMobileProviderInsightsViewKt {
    /**
     * RowScope receiver; the label is tinted with InsightsAccent.
     */
    internal val lambda_1: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text("Done", color = InsightsAccent)
    }
}
